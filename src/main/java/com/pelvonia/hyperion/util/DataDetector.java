/*
 * Finds dates, times, addresses and location phrases in free text with regex and date-format pairs
 * read from resources for the default locale and for US English. initialize fills static tables
 * that parse reads, and rebuilds them only when the default locale changes. parse works on a copy
 * of the text: it narrows wide characters, then runs the date, time, address and location passes
 * in that order, overwriting each hit with spaces so later patterns cannot match it again. Every
 * hit becomes a Result subclass holding offsets into the input.
 */
package com.pelvonia.hyperion.util;

import android.content.res.Resources;

import com.pelvonia.hyperion.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataDetector
{
    /**
     * Loads the pattern tables for the current default locale; the local set is added before the
     * US set, and because each match blanks its span in parse, local patterns take precedence for
     * overlapping text.
     */
    public static
    void
    initialize(Resources res)
        throws Resources.NotFoundException
    {
        // The first call finds initializedLocale null and always loads; resource lookups throw
        // Resources.NotFoundException if an entry is absent.
        if( initializedLocale != null && initializedLocale.equals(Locale.getDefault()) )
            return;

        List<LocaleAndPatterns> locales = new ArrayList<LocaleAndPatterns>();

        // load local patterns
        if( !Locale.getDefault().equals(Locale.US) ){
            // On a US default locale only the default set is built, so the same patterns are not
            // run twice.
            LocaleAndPatterns lap;
            lap = new LocaleAndPatterns(Locale.getDefault(),
                                        res.getStringArray(R.array.local_date_patterns),
                                        res.getStringArray(R.array.local_time_patterns),
                                        res.getStringArray(R.array.local_address_patterns),
                                        res.getString(R.string.local_location_prefix_pattern),
                                        res.getString(R.string.local_location_suffix_pattern),
                                        res.getString(R.string.local_location_pattern));
            locales.add(lap);
        }

        // load defaults
        LocaleAndPatterns lap;
        // The US set passes no suffix pattern, so for it only prefix-introduced locations are
        // detected.
        lap = new LocaleAndPatterns(Locale.US,
                                    res.getStringArray(R.array.date_patterns),
                                    res.getStringArray(R.array.time_patterns),
                                    res.getStringArray(R.array.address_patterns),
                                    res.getString(R.string.location_prefix_pattern),
                                    null,
                                    res.getString(R.string.location_pattern));
        locales.add(lap);

        DataDetector.locales = locales.toArray(new LocaleAndPatterns[locales.size()]);

        componentDelimiters = DEFAULT_DELIMITERS;
        // Characters that, standing between two dates or times, turn them into a range; whitespace
        // around them is ignored.
        durationDelimiters = res.getString(R.string.duration_delimiters);
        // narrowCharacters and wideCharacters are parallel: parse replaces the character at index
        // i of wideCharacters with the one at index i of narrowCharacters.
        narrowCharacters = res.getString(R.string.narrow_characters_to_convert);
        wideCharacters = res.getString(R.string.wide_characters_to_convert);
        // The patterns stay until the locale changes.
        initializedLocale = Locale.getDefault();
    }

    /**
     * Command-line harness: reads the file named by the first argument, rejoins its lines with
     * '\n', runs parse and prints each hit with its offsets. It uses the static tables that
     * initialize fills.
     */
    public static
    void
    main(String[] args)
        throws Exception
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0])));

        StringBuilder sb = new StringBuilder();
        String line;
        while( (line=in.readLine()) != null ){
            sb.append(line).append('\n');
        }

        in.close();

        String text = sb.toString();
        // The DATE bit enables both the date and the time passes in parse, so time results can
        // appear too.
        List<Result> results = parse(text,DATE|ADDRESS|LOCATION);

        System.out.println(String.valueOf(results.size())+" matches :");
        for( Result r : results ){
            if( (r.type&(DATE|TIME)) != 0 ){
                if( (r.type&DATE) != 0 ){
                    System.out.print("Date");
                }
                if( (r.type&TIME) != 0 ){
                    System.out.print("Time");
                }

                DateResult dr = (DateResult)r;
                // Offsets index sb directly because parse keeps the text length unchanged.
                String date = sb.substring(r.start,r.end);
                System.out.println("["+r.start+"-"+r.end+"] : "+date+" : "+new Date(dr.date).toString());
                // duration is in milliseconds and stays 0 for a single date or time.
                if( dr.duration > 0 ){
                    System.out.println("duration = "+dr.duration);
                }
            }
            else if( r.type == ADDRESS ){
                AddressResult ar = (AddressResult)r;
                System.out.println("Address["+r.start+"-"+r.end+"] : "+ar.address);
            }
            else if( r.type == LOCATION ){
                LocationResult lr = (LocationResult)r;
                System.out.println("Location["+r.start+"-"+r.end+"] : "+lr.location);
            }
        }
    }

    /**
     * Bit flags: parse tests DATE, ADDRESS and LOCATION in its type mask, while TIME and DATETIME
     * appear only as result types.
     */
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATETIME = DATE|TIME;
    public static final int ADDRESS = 4;
    public static final int LOCATION = 8;

    /**
     * Returns hits grouped by pass (dates, then times, addresses, locations), not sorted by
     * position. Needs initialize to have run, since it reads the static tables and delimiter
     * strings.
     */
    public static
    List<Result>
    parse(String text,int type)
    {
        List<Result> results = new ArrayList<Result>();

        // currentYear replaces the year for formats without a 'y' letter.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int currentYear = cal.get(Calendar.YEAR);

        // sb is a working copy that only ever has characters replaced, never inserted or removed,
        // so every offset stays valid for the caller's text.
        StringBuilder sb = new StringBuilder(text);

        if( wideCharacters.length() != 0 ){
            for( int charIndex=0; charIndex < text.length(); charIndex++){
                // For example, a character found at index 3 of wideCharacters becomes the
                // character at index 3 of narrowCharacters.
                char c = sb.charAt(charIndex);
                int wideIndex = wideCharacters.indexOf(c);
                if( wideIndex != -1 ){
                    char replace = narrowCharacters.charAt(wideIndex);
                    sb.setCharAt(charIndex,replace);
                }
            }
        }

        if( (type&DATE) != 0 ){
            for( LocaleAndPatterns lap : locales ){
                Pattern[] patterns = lap.datePatterns;
                DateTimeFormat[] formats = lap.dateFormats;
                // patterns[i] and formats[i] come from the same resource pair, so the regex finds
                // the text and the format parses it.
                for( int i=0; i < patterns.length; i++ ){
                    // mark current last entry for removing
                    int n = results.size();

                    Pattern p = patterns[i];
                    DateTimeFormat f = formats[i];

                    // The matcher scans a snapshot string, so spans blanked in sb during this loop
                    // do not affect the current scan, only later patterns.
                    Matcher m = p.matcher(sb.toString());
                    while( m.find() ){
                        String dstr = m.group();
                        // concatenate tokens by a space
                        StringTokenizer st = new StringTokenizer(dstr,componentDelimiters);
                        // For example '2010/03/05' becomes '2010 03 05', so the format strings are
                        // written with single spaces between fields.
                        StringBuilder sb2 = new StringBuilder();
                        while( st.hasMoreTokens() ){
                            if( sb2.length() > 0 ){
                                sb2.append(' ');
                            }
                            sb2.append(st.nextToken());
                        }

                        try{
                            String normalizedDateTimeStr = sb2.toString();
                            cal.setTime(f.parse(normalizedDateTimeStr));
                            // A format without 'y' leaves SimpleDateFormat's default year of 1970,
                            // which is replaced by the current year.
                            if( !f.hasYear ){
                                cal.set(Calendar.YEAR,currentYear);
                            }
                        }
                        catch( ParseException e ){
                            // Text the regex matched but the format cannot parse produces no
                            // result.
                            continue;
                        }

                        // The search below takes the first earlier date or time without a duration
                        // that ends at or before this match, with only whitespace and at least one
                        // duration delimiter in between; for '3/5 - 3/7' with '-' a delimiter, 3/7
                        // becomes the end of 3/5.
                        DateResult specifiedDate = null;
                        boolean emptySpace = false;
                        // find previous specified date (end date
                        // of the duration) to create duration
                        for( Result dr : results ){
                            if( (dr.type&DATETIME) == 0 )
                                continue;

                            DateResult dr1 = (DateResult)dr;
                            if( dr1.duration != 0 )
                                continue;

                            int dStart = m.start();
                            int editIndex = dr.end;
                            // A result ending after this match starts cannot precede it.
                            if( editIndex > dStart )
                                continue;

                            emptySpace = false;
                            for( ; editIndex < dStart; ++editIndex ){
                                char c = sb.charAt(editIndex);
                                if( Character.isWhitespace(c) ){
                                    continue;
                                }
                                if( durationDelimiters.indexOf(c) != -1 ){
                                    emptySpace = true;

                                    continue;
                                }
                                break;
                            }
                            // The scan stopped at some other character, so the two are not
                            // adjacent.
                            if( editIndex != dStart )
                                continue;
                            // Plain whitespace alone does not form a range.
                            if( !emptySpace )
                                continue;

                            specifiedDate = dr1;
                            break;
                        }

                        // Only forward ranges are joined.
                        if( specifiedDate != null && specifiedDate.duration == 0
                        &&  specifiedDate.date < cal.getTimeInMillis() )
                        {
                            // The joined result becomes DATETIME only when the end format carries
                            // an hour.
                            if( f.hasHour )
                                specifiedDate.type = DATETIME;

                            specifiedDate.duration =
                                cal.getTimeInMillis() - specifiedDate.date;

                            specifiedDate.end = m.end();

                            // The joined span is blanked here because the earlier result may lie
                            // before index n and so escape the removal loop below.
                            for( int index=specifiedDate.start;
                                 index < specifiedDate.end;
                                 index++ )
                            {
                                sb.setCharAt(index,' ');
                            }
                        }
                        else{
                            // Otherwise, including a backward range, the match stands alone.
                            DateResult dr = new DateResult(f.hasHour?DATETIME:DATE);
                            dr.date = cal.getTimeInMillis();
                            dr.start = m.start();
                            dr.end = m.end();
                            results.add(dr);
                        }
                    }

                    // remove
                    for( ; n < results.size(); n++ ){
                        // Blanking this pattern's new spans keeps later date patterns and the time
                        // pass from matching the same text again.
                        Result r = results.get(n);
                        for( int index=r.start; index < r.end; index++ ){
                            sb.setCharAt(index,' ');
                        }
                    }
                }
            }

            // search time
            for( LocaleAndPatterns lap : locales ){
                // The time pass either attaches a time to a preceding result, closes a range, or
                // records a standalone time.
                Pattern[] patterns = lap.timePatterns;
                DateTimeFormat[] formats = lap.timeFormats;
                for( int i=0; i < patterns.length; i++ ){
                    // mark current last entry for removing
                    int n = results.size();

                    Pattern p = patterns[i];
                    DateTimeFormat f = formats[i];

                    Matcher m = p.matcher(sb.toString());
                    while( m.find() ){
                        String dstr = m.group();
                        // concatenate tokens by a space
                        StringTokenizer st = new StringTokenizer(dstr,componentDelimiters);
                        StringBuilder sb2 = new StringBuilder();
                        while( st.hasMoreTokens() ){
                            if( sb2.length() > 0 ){
                                sb2.append(' ');
                            }
                            sb2.append(st.nextToken());
                        }

                        try{
                            String normalizedDateTimeStr = sb2.toString();
                            // A time-only format leaves the date fields at the parser's defaults;
                            // only the clock fields are used below.
                            cal.setTime(f.parse(normalizedDateTimeStr));
                        }
                        catch( ParseException e ){
                            continue;
                        }

                        DateResult specifiedDate = null;
                        boolean emptySpace = false;
                        // find previous specified date to assign time
                        for( Result dr : results ){
                            // Unlike the date pass, no delimiter is required here; emptySpace only
                            // records whether one was seen, and results added by this same pattern
                            // are candidates too.
                            if( (dr.type&DATETIME) == 0 )
                                continue;

                            DateResult dr1 = (DateResult)dr;
                            // A timed range is closed; a date-only range still qualifies.
                            if( (dr1.type&TIME)!=0 && dr1.duration!=0 )
                                continue;

                            int dStart = m.start();
                            int editIndex = dr.end;
                            if( editIndex > dStart )
                                continue;

                            emptySpace = false;
                            for( ; editIndex < dStart; ++editIndex ){
                                char c = sb.charAt(editIndex);
                                if( Character.isWhitespace(c) ){
                                    continue;
                                }
                                if( durationDelimiters.indexOf(c) != -1 ){
                                    emptySpace = true;

                                    continue;
                                }
                                break;
                            }
                            if( editIndex != dStart )
                                continue;

                            specifiedDate = dr1;
                            break;
                        }

                        // Adjacent without a delimiter and the target has no time yet: the time is
                        // attached to it, so 'March 5 10:00' moves March 5 00:00 to 10:00.
                        if( !emptySpace && specifiedDate!=null && specifiedDate.type==DATE ){
                            if( specifiedDate.duration == 0 ){
                                // Hour, minute and second are read before cal is reset to the
                                // target's day.
                                int hour = cal.get(Calendar.HOUR_OF_DAY);
                                int minute = cal.get(Calendar.MINUTE);
                                int second = cal.get(Calendar.SECOND);

                                cal.setTimeInMillis(specifiedDate.date);

                                cal.set(Calendar.HOUR_OF_DAY,hour);
                                cal.set(Calendar.MINUTE,minute);
                                cal.set(Calendar.SECOND,second);
                                specifiedDate.date = cal.getTimeInMillis();
                            }
                            else{
                                specifiedDate.duration += cal.getTimeInMillis();
                            }

                            // The target now spans date and time and is blanked, because it may
                            // lie before index n.
                            specifiedDate.type = DATETIME;
                            specifiedDate.end = m.end();

                            for( int index=specifiedDate.start;
                                 index < specifiedDate.end;
                                 index++ )
                            {
                                sb.setCharAt(index,' ');
                            }
                        }
                        else if( specifiedDate != null && specifiedDate.duration == 0 )
                        {
                            // Here a delimiter separated the two or the target already has a time,
                            // so the time is read as a range end on the target's day: for '3/5
                            // 10:00 - 12:00' the first time attaches to 3/5 and the second gives a
                            // duration of two hours.
                            long d1 = cal.getTimeInMillis();

                            cal.setTimeInMillis(specifiedDate.date);
                            int year = cal.get(Calendar.YEAR);
                            int month = cal.get(Calendar.MONTH);
                            int day = cal.get(Calendar.DATE);
                            cal.setTimeInMillis(d1);
                            cal.set(Calendar.YEAR,year);
                            cal.set(Calendar.MONTH,month);
                            cal.set(Calendar.DATE,day);

                            d1 = cal.getTimeInMillis();

                            // Only a later end closes the range; otherwise cal keeps the combined
                            // day and clock and falls through to a standalone time on that day.
                            if( specifiedDate.date < d1 ){
                                specifiedDate.type |= TIME;

                                specifiedDate.duration =
                                    d1 - specifiedDate.date;

                                specifiedDate.end = m.end();

                                for( int index=specifiedDate.start;
                                     index < specifiedDate.end;
                                     index++ )
                                {
                                    sb.setCharAt(index,' ');
                                }

                                // Skips the standalone result, since the match was absorbed.
                                continue;
                            }
                        }

                        {
                            // Standalone time: its date part is the parser's default day, or the
                            // target's day when a backward range was rejected above.
                            DateResult tr = new DateResult(TIME);
                            tr.date = cal.getTimeInMillis();
                            tr.start = m.start();
                            tr.end = m.end();
                            results.add(tr);
                        }
                    }

                    // remove
                    for( ; n < results.size(); n++ ){
                        Result r = results.get(n);
                        for( int index=r.start; index < r.end; index++ ){
                            sb.setCharAt(index,' ');
                        }
                    }
                }
            }
        }

        // Addresses are taken as the matched text itself with no further parsing; each pattern's
        // hits are blanked before the next pattern runs.
        if( (type&ADDRESS) != 0 ){
            for( LocaleAndPatterns lap : locales ){
                Pattern[] patterns = lap.addrPatterns;
                for( int i=0; i < patterns.length; i++ ){
                    // mark current last entry for removing
                    int n = results.size();

                    Pattern p = patterns[i];
                    Matcher m = p.matcher(sb.toString());
                    while( m.find() ){
                        AddressResult pr = new AddressResult();
                        pr.start = m.start();
                        pr.end = m.end();
                        pr.address = m.group();
                        results.add(pr);
                    }

                    // remove
                    for( ; n < results.size(); n++ ){
                        Result r = results.get(n);
                        for( int index=r.start; index < r.end; index++ ){
                            sb.setCharAt(index,' ');
                        }
                    }
                }
            }
        }

        if( (type&LOCATION) != 0 ){
            for( LocaleAndPatterns lap : locales ){

                // check prefix -> params
                if( lap.locationPrefix != null ){

                    // The prefix matcher and the combined matcher share one snapshot, so their
                    // offsets agree.
                    String text1 = sb.toString();
                    Matcher mPrefix = lap.locationPrefix.matcher(text1);
                    Matcher m0 = lap.locationPatternWithPrefix.matcher(text1);
                    while( m0.find() ){
                        mPrefix.region(m0.start(),m0.end());
                        // lookingAt re-matches the prefix at the start of the combined match; its
                        // end marks where the location text begins.
                        if( !mPrefix.lookingAt() )
                            continue;

                        LocationResult lr = new LocationResult();
                        lr.start = mPrefix.end();
                        lr.end = m0.end();
                        // A prefix with no following text yields no result.
                        if( lr.start < lr.end ){
                            lr.location = text1.substring(lr.start,lr.end);
                            results.add(lr);

                            // remove ( + location + )
                            for( int c=m0.start(); c < lr.end; c++ ){
                                // The prefix is blanked along with the location text.
                                sb.setCharAt(c,' ');
                            }
                        }
                    }
                }
                // Only the local set can have a suffix, since the US set is built with none.
                if( lap.locationSuffix != null ){

                    String text1 = sb.toString();
                    Matcher mSuffix = lap.locationSuffix.matcher(text1);
                    Matcher m0 = lap.locationPatternWithSuffix.matcher(text1);
                    while( m0.find() ){
                        mSuffix.region(m0.start(),m0.end());
                        if( !mSuffix.find() )
                            continue;
                        // The suffix found first in the region must end exactly where the combined
                        // match ends; otherwise the match is skipped.
                        if( m0.end() != mSuffix.end() )
                            continue;

                        LocationResult lr = new LocationResult();
                        lr.start = m0.start();
                        // The location runs from the match start up to the suffix start.
                        lr.end = mSuffix.start();
                        if( lr.start < lr.end ){
                            lr.location = text1.substring(lr.start,lr.end);
                            results.add(lr);

                            // remove ( + location + )
                            for( int c=lr.start; c < m0.end(); c++ ){
                                sb.setCharAt(c,' ');
                            }
                        }
                    }
                }
            }
        }

        return results;
    }

    /**
     * start and end are a half-open range of character offsets into the text given to parse; type
     * holds the bit flags above.
     */
    public static
    class
    Result
    {
        public int type;
        public int start;
        public int end;
    }

    public static
    class
    DateResult
        extends Result
    {
        /**
         * date is epoch milliseconds computed through a default-zone Calendar; duration is the
         * length of a range in milliseconds, 0 for a single point.
         */
        public long date;
        public long duration;

        /**
         * Package-private constructors leave creation of results to parse.
         */
        DateResult(int type)
        {
            this.type = type;
        }
    }

    public static
    class
    AddressResult
        extends Result
    {
        public String address;

        AddressResult()
        {
            this.type = ADDRESS;
        }
    }

    public static
    class
    LocationResult
        extends Result
    {
        public String location;

        LocationResult()
        {
            this.type = LOCATION;
        }
    }

    /**
     * One locale's compiled regexes and matching date formats, built once by initialize.
     */
    private static class LocaleAndPatterns {
        Locale locale;

        Pattern[] datePatterns;
        DateTimeFormat[] dateFormats;

        Pattern[] timePatterns;
        DateTimeFormat[] timeFormats;

        Pattern[] addrPatterns;

        Pattern    locationPrefix;
        Pattern    locationPatternWithPrefix;
        Pattern    locationSuffix;
        Pattern    locationPatternWithSuffix;

        // used for formats with an era ('G'), set only for Japan
        Locale imperialLocale;

        LocaleAndPatterns(Locale locale,String[] dateFormats,String[] timeFormats,
                          String[] addrPatterns,String locationPrefix,
                          String locationSuffix,String locationPattern)
        {
            this.locale = locale;
            if( locale.equals(Locale.JAPAN) ){
                // Java maps the ja_JP_JP locale to the Japanese imperial calendar, so era-based
                // formats parse through it.
                imperialLocale = new Locale("ja","JP","JP");
            }

            // entries alternate: regex pattern, then its date format
            String[] patterns = new String[dateFormats.length/2];
            // Pairs split into two parallel arrays; an odd trailing entry is dropped since the
            // length is halved down, so 5 entries give 2 pairs.
            String[] patterns1 = new String[patterns.length];
            final int idx0=0;
            final int idx1=1;
            for( int index=idx0,index1=idx1; index1<dateFormats.length;index+=2,index1+=2 ){
                // index - index/2 maps the even positions 0, 2, 4 to slots 0, 1, 2.
                patterns[index-index/2] = dateFormats[index];
                patterns1[index-index/2] = dateFormats[index1];
            }

            this.datePatterns = createPatternArray(patterns);
            this.dateFormats = createDateFormatArray(patterns1);

            patterns = new String[timeFormats.length/2];
            patterns1 = new String[patterns.length];
            for( int index=idx0,index1=idx1; index1<timeFormats.length;index+=2,index1+=2 ){
                patterns[index-index/2] = timeFormats[index];
                patterns1[index-index/2] = timeFormats[index1];
            }

            this.timePatterns = createPatternArray(patterns);
            this.timeFormats = createDateFormatArray(patterns1);

            this.addrPatterns = createPatternArray(addrPatterns);

            // Location matching needs the body pattern; without it neither the prefix nor the
            // suffix regexes are built and those fields stay null.
            if( locationPattern != null && locationPattern.length() != 0 ){
                if( locationPrefix != null && locationPrefix.length() != 0 ){
                    this.locationPrefix =
                        Pattern.compile(locationPrefix,Pattern.CASE_INSENSITIVE);

                    // after locationPrefix, parameters follow.
                    this.locationPatternWithPrefix =
                        Pattern.compile(locationPrefix+locationPattern,
                                                Pattern.CASE_INSENSITIVE);
                }

                if( locationSuffix != null && locationSuffix.length() != 0 ){
                    this.locationSuffix =
                        Pattern.compile(locationSuffix,Pattern.CASE_INSENSITIVE);

                    // before locationSuffix, parameters follow
                    this.locationPatternWithSuffix =
                        Pattern.compile(locationPattern+locationSuffix,
                                                Pattern.CASE_INSENSITIVE);
                }
            }
        }

        DateTimeFormat[] createDateFormatArray(String[] formats)
        {
            DateTimeFormat[] dfs = new DateTimeFormat[formats.length];
            for( int i=0; i < formats.length; i++ ){
                // Formats with the era letter 'G' use the imperial locale only when the locale is
                // Japan.
                if( formats[i].indexOf('G') != -1
                &&  imperialLocale != null )
                {
                    dfs[i] = new DateTimeFormat(formats[i],imperialLocale);
                }
                else{
                    dfs[i] = new DateTimeFormat(formats[i],locale);
                }
            }

            return dfs;
        }

        Pattern[] createPatternArray(String[] patterns)
        {
            Pattern[] pts = new Pattern[patterns.length];
            for( int i=0; i < patterns.length; i++ ){
                // Every regex from resources is compiled case-insensitive.
                pts[i] = Pattern.compile(patterns[i],Pattern.CASE_INSENSITIVE);
            }

            return pts;
        }
    }

    private static String componentDelimiters;
    private static String durationDelimiters;
    private static String narrowCharacters;
    private static String wideCharacters;
    /**
     * Splits matched date text into fields: apostrophe, tab, space, hyphen, slash, comma, period,
     * colon and parentheses.
     */
    private static final String DEFAULT_DELIMITERS = "'\t -/,.:()";
    private static LocaleAndPatterns[] locales;
    private static Locale initializedLocale;

    /**
     * SimpleDateFormat that also records which fields its pattern supplies.
     */
    private static
    class
    DateTimeFormat extends SimpleDateFormat
    {
        // store this for fast lookup
        private boolean hasYear;
        private boolean hasHour;

        DateTimeFormat(String pattern,Locale l)
        {
            super(pattern,l);
            // Any 'y' counts, including one inside quoted literal text; 'h', 'k', 'H' and 'K' each
            // mark an hour field.
            hasYear = pattern.indexOf('y') != -1;
            hasHour = pattern.indexOf('h') != -1
                   ||  pattern.indexOf('k') != -1
                   ||  pattern.indexOf('H') != -1
                   ||  pattern.indexOf('K') != -1;
        }
    }
}
