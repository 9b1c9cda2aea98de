/*
 * Holds one calendar recurrence rule (frequency, interval, count, end date, week start, BYDAY
 * weekdays with optional ordinals, and BYMONTH months) and steps from one occurrence date to the
 * next. nextDate sends daily and weekly rules to nextWeekLevelDate and monthly and yearly rules to
 * nextMonthLevelDate; each moves a Calendar from CalendarProfile and returns milliseconds, with 0
 * meaning there is no further date. The nested ByDay keeps weekdays as a seven-bit mask plus an
 * ordinal per weekday, and converts to and from BYDAY text such as "MO,-1FR". Rules persist as a
 * key/value map through SerializeUtil, writing only non-default fields. initialize must run before
 * any call that reads the static resource id arrays or the context.
 */
package com.pelvonia.hyperion.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.util.SerializeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class RecurrenceRule implements Cloneable {

    private static final int FREQ_NONE_INDEX = 0;
    private static final int FREQ_DAILY_INDEX = 1;
    private static final int FREQ_WEEKLY_INDEX = 2;
    private static final int FREQ_MONTHLY_INDEX = 3;
    public static final int MAX_INTERVAL = 30;

    /**
     * Persisted map keys; renaming any of them stops earlier stored rules from reading back.
     */
    private static final String WKST = "wkst";
    private static final String BYMONTHS = "bymonths";
    private  static final String BYDAY = "byday";
    private  static final String INTERVAL = "interval";
    private static final String COUNT = "count";
    private static final String UNTIL = "until";
    private static final String FREQUENCY = "frequency";
    private static final String FREQINDEX = "freqIndex";

    /**
     * Index into _freqs: 0 none, 1 daily, 2 weekly, 3 monthly, 4 yearly.
     */
    private int _freqIndex;
    /**
     * End date in milliseconds; 0 means the rule has no end date.
     */
    private long _until;
    private int _count = 0;
    private int _interval = 1;
    /**
     * Week start as a weekday index, 0 for Sunday through 6 for Saturday.
     */
    private int _wkst = WeekDayByMonday;
    private ByDay _byDay;
    private List<Integer> _byMonths;
    public static final String FREQ_NONE = "None";
    public static final String FREQ_DAILY = "DAILY";
    public static final String FREQ_WEEKLY = "WEEKLY";
    public static final String FREQ_MONTHLY = "MONTHLY";
    public static final String FREQ_YEARLY = "YEARLY";
    private static final int WeekDayByMonday = 1;

    /**
     * Set only by initialize; ByDay reads context and the arrays below without a null check.
     */
    private static Context context;
    private static int[] _weekDays;
    private static int[] longWeekDays;
    private static int[] ordWeekDays;

    /**
     * Must be called before any ByDay list constructor, localized string, or resource id lookup,
     * because those index these arrays.
     */
    public static void initialize(Context c)
    {
        context = c;
        _weekDays = new int[]{R.string.SUN,R.string.MON,R.string.TUE,R.string.WED,R.string.THU,R.string.FRI,R.string.SAT};
        longWeekDays = new int[]{R.string.Sunday, R.string.Monday, R.string.Tuesday, R.string.Wednesday, R.string.Thursday, R.string.Friday, R.string.Saturday};
        ordWeekDays = new int[]{R.string.Thelast, R.string.The1st, R.string.The2nd, R.string.The3rd, R.string.The4th};
    }


    /**
     * Positions match Calendar.DAY_OF_WEEK minus 1, so index 0 is Sunday; ByDay bit i stands for
     * the code at index i.
     */
    private final static List<String> _wkdays = Arrays.asList("SU", "MO", "TU", "WE", "TH", "FR", "SA");
    private final static List<String> _freqs = Arrays.asList(FREQ_NONE,FREQ_DAILY, FREQ_WEEKLY, FREQ_MONTHLY, FREQ_YEARLY);
    /**
     * Cap on the number of occurrences, indexed by frequency: daily 730, weekly 208, monthly 120,
     * yearly 10; maxRecurrenceCount reads it.
     */
    private final static int[] MaxRecurrenceCount = new int[]{0, 365 * 2, 52 * 4, 12 * 10, 10};

    /**
     * Handles monthly and yearly rules, which is every index above 2; yearly has no index constant
     * and falls into the else branch.
     */
    private long nextMonthLevelDate(long ms)
    {
        Calendar c = CalendarProfile.calendar();
        c.setTimeInMillis(ms);

        if ( _freqIndex == FREQ_MONTHLY_INDEX){
            // Calendar clamps a missing day to the month end (Jan 31 plus 1 month gives Feb 28 or
            // 29), so each try adds its months to the start date itself. The loop stops after 12
            // tries whether or not the day of month matched again.
            if (_byDay == null) {
                int md = c.get(Calendar.DAY_OF_MONTH);
                for(int i=0;i<12;++i){
                    c.setTimeInMillis(ms);
                    c.add(Calendar.MONTH, _interval * (i + 1));
                    if (md == c.get(Calendar.DAY_OF_MONTH)) break;
                }
            }
            else {
                int wd = c.get(Calendar.DAY_OF_WEEK);
                // occ is the BYDAY ordinal of the start date's weekday; 0 keeps the same day of
                // month after adding the months, while a nonzero value moves to that occurrence,
                // where Calendar treats -1 as the last.
                int occ = _byDay.ordinalityOnWeekday(wd-1);
                c.add(Calendar.MONTH, _interval);
                if (occ != 0) {
                    c.set(Calendar.DAY_OF_WEEK, wd);
                    c.set(Calendar.DAY_OF_WEEK_IN_MONTH, occ);
                }
            }
        }
        else {
            // Yearly with BYMONTH; each pass moves to the next listed month and, when no listed
            // month follows the current one, to the first listed month after interval years.
            if (_byMonths != null && _byMonths.size() > 0) {
                int md = c.get(Calendar.DAY_OF_MONTH);
                int wd = c.get(Calendar.DAY_OF_WEEK);
                int m = c.get(Calendar.MONTH);
                // Example with months [3,9]: June 15 moves to Sept 15 in the same year; Oct 15
                // finds no later month, so it moves to Mar 15 after interval years.
                for(int i=0;i<24;++i){
                    for(Integer mo : _byMonths){
                        int v = mo-1;
                        // The list is walked in its stored order, and the first entry past the
                        // current month is taken.
                        if (v > m) {
                            c.set(Calendar.MONTH, v);
                            break;
                        }
                    }
                    // The month did not change, so no listed month follows; wrap into a later
                    // year.
                    if (m == c.get(Calendar.MONTH)) {
                        c.add(Calendar.YEAR, _interval);
                        c.set(Calendar.MONTH, _byMonths.get(0) - 1 );
                    }
                    if (_byDay != null) {
                        int occ = _byDay.ordinalityOnWeekday(wd-1);
                        if (occ != 0){
                            c.set(Calendar.DAY_OF_WEEK, wd);
                            c.set(Calendar.DAY_OF_WEEK_IN_MONTH, occ);
                        }
                        // With BYDAY a single pass is taken and no day of month check is made.
                        break;
                    }
                    else {
                        // Without BYDAY the loop stops once the start's day of month is back,
                        // after at most 24 passes.
                        if (md == c.get(Calendar.DAY_OF_MONTH)) break;
                    }
                    m = c.get(Calendar.MONTH);
                }
            }
            else {
                // Yearly without BYMONTH: up to 5 tries, each from the start date, to get the day
                // of month back after clamping, e.g. Feb 29 plus 1 year gives Feb 28.
                if (_byDay == null) {
                    int md = c.get(Calendar.DAY_OF_MONTH);
                    for(int i=0; i<5; ++i) {
                        c.setTimeInMillis(ms);
                        c.add(Calendar.YEAR, _interval * (i + 1));
                        if (md == c.get(Calendar.DAY_OF_MONTH)) break;
                    }
                }
                else {
                    // Same occurrence rule as the monthly BYDAY case, applied after adding
                    // interval years.
                    int wd = c.get(Calendar.DAY_OF_WEEK);
                    int occ = _byDay.ordinalityOnWeekday(wd-1);
                    c.add(Calendar.YEAR, _interval);
                    if (occ != 0) {
                        c.set(Calendar.DAY_OF_WEEK, wd);
                        c.set(Calendar.DAY_OF_WEEK_IN_MONTH, occ);
                    }
                }
            }
        }
        return c.getTimeInMillis();
    }

    /**
     * Handles daily and weekly rules; the returned date is ms moved forward by off days, or 0 when
     * daily BYDAY finds no reachable weekday.
     */
    private long nextWeekLevelDate(long ms)
    {
        Calendar c = CalendarProfile.calendar();
        c.setTimeInMillis(ms);
        // wd runs 0 for Sunday through 6, and grows past 6 in the weekly loop; isApplicableWeekday
        // takes it mod 7.
        int wd = c.get(Calendar.DAY_OF_WEEK)-1;
        int off = 0;
        switch (_freqIndex) {
            case FREQ_DAILY_INDEX:
                off = _interval;
                // isApplicableWeekday takes its argument mod 7, so wd + off may pass 6. The loop
                // ends at the first step that lands on a listed weekday. Seven steps reach every
                // weekday the interval can reach, so none after them means no further date.
                for (int steps = 0; _byDay != null; ++steps) {
                    if (_byDay.isApplicableWeekday(wd + off)) break;
                    if (steps == 7) return 0;
                    off += _interval;
                }
                break;
            case FREQ_WEEKLY_INDEX:
                if (_byDay == null) off = _interval*7;
                else {
                    // Example: interval 2, week start Monday, BYDAY MO,WE, start Wednesday (3): wd
                    // climbs to 8, which is Monday, so it jumps to 15, which is listed; off is 12
                    // days.
                    for(; off<7; ++off) {
                        wd++;
                        // on reaching the week start, skip the weeks left out by the interval
                        if (_interval>1 && (wd%7 == _wkst)) {
                                wd += 7*(_interval-1);
                        }
                        if (_byDay.isApplicableWeekday(wd)) break;
                    }
                    // off is recomputed from wd because the week skip can push wd past the loop
                    // counter.
                    off = wd - (c.get(Calendar.DAY_OF_WEEK)-1);
                }
                break;
            default:
                break;
        }
        c.add(Calendar.DAY_OF_MONTH, off);
        return c.getTimeInMillis();
    }

    /**
     * Only weekly rules are changed; with BYDAY this defers to the one-argument form, otherwise it
     * moves ms onto the anchor's weekday.
     */
    public long adjustedDate(long ms, long anchor)
    {
        if (_freqIndex != FREQ_WEEKLY_INDEX) return ms;

        if (_byDay != null) return adjustedDate(ms);
        else {
            Calendar c = CalendarProfile.calendar();
            c.setTimeInMillis(ms);
            int wd = c.get(Calendar.DAY_OF_WEEK) - 1;
            c.setTimeInMillis(anchor);
            int awd = c.get(Calendar.DAY_OF_WEEK) - 1;
            if (wd == awd) return ms;
            c.setTimeInMillis(ms);
            // Java's % keeps the sign, so this moves between -6 and 6 days: Thursday with a Monday
            // anchor gives -3, the Monday of the same week.
            c.add(Calendar.DAY_OF_MONTH, (awd - wd) % 7);
            ms = c.getTimeInMillis();
            // A move back before the anchor is replaced by the anchor itself.
            return ms < anchor ? anchor : ms;
        }

    }

    /**
     * Moves a start date onto a day the BYDAY set allows; with no BYDAY, or a frequency other than
     * weekly or monthly, ms comes back unchanged.
     */
    public long adjustedStartDate(long ms)
    {
        if (_byDay == null) return ms;
        Calendar c = CalendarProfile.calendar();
        c.setTimeInMillis(ms);
        if (_freqIndex == FREQ_WEEKLY_INDEX) {
            int wd = c.get(Calendar.DAY_OF_WEEK)-1;
            if (_byDay.isApplicableWeekday(wd)) return ms;
            // Search order is the next day, then the day before, then 2 to 5 days ahead. Example:
            // BYDAY TU,TH from Sunday checks Monday, Saturday, then Tuesday, so next is 2.
            int next= 0;
            if (_byDay.isApplicableWeekday((wd + 1) % 7)) {
                next = 1;
            }
            else if (_byDay.isApplicableWeekday((wd + 6) % 7)) {
                next = -1;
            }
            else {
                for (int i=2; i<6; ++i) {
                    if (_byDay.isApplicableWeekday((wd + i) % 7)) {
                        next = i;
                        break;
                    }
                }
            }
            c.add(Calendar.DAY_OF_MONTH, next);
            return c.getTimeInMillis();
        }
        else if (_freqIndex == FREQ_MONTHLY_INDEX){
            int wd = c.get(Calendar.DAY_OF_WEEK)-1;
            int occ = c.get(Calendar.DAY_OF_WEEK_IN_MONTH);
            int docc = _byDay.ordinalityOnWeekday(wd);
            // Kept when the weekday is listed and either has no ordinal or its ordinal matches the
            // date's occurrence in the month.
            if (_byDay.isApplicableWeekday(wd) && ((docc == 0)||(docc == occ))) return ms;

            // Scans weekdays from the start's onward and jumps to the first one with a nonzero
            // ordinal, in the same month; with no ordinals set, the date stays as it was.
            for(int i=0; i<7; ++i) {
                int n = (wd + i)%7;
                docc = _byDay.ordinalityOnWeekday(n);
                if (docc != 0) {
                    c.set(Calendar.DAY_OF_WEEK, n+1);
                    c.set(Calendar.DAY_OF_WEEK_IN_MONTH, docc);
                    break;
                }
            }
            return c.getTimeInMillis();
        }
        else {
            return ms;
        }
    }

    /**
     * Every field is assigned, so a reused object keeps nothing from earlier state; a stored value
     * of the wrong type throws ClassCastException.
     */
    protected void readFromDict(Map<String,Object> m)
    {
        // The index takes priority over the frequency name; with neither key, setFrequency gets
        // null and the rule becomes non-recurrent.
        if (m.containsKey(FREQINDEX)) _freqIndex = (Integer)m.get(FREQINDEX);
        else {
            setFrequency((String)m.get(FREQUENCY));
        }
        if (m.containsKey(UNTIL)) _until = (Long)m.get(UNTIL);
        else _until = 0;
        if (m.containsKey(COUNT)) _count = (Integer)m.get(COUNT);
        else _count = 0;
        if (m.containsKey(INTERVAL)) _interval = (Integer)m.get(INTERVAL);
        else _interval = 1;
        // Absent keys restore the same defaults that writeToDict leaves out.
        if (m.containsKey(BYDAY)) _byDay = new ByDay((String)m.get(BYDAY));
        else _byDay = null;
        if (m.containsKey(BYMONTHS)) _byMonths = SerializeUtil.deserializeIntegerArray((String)m.get(BYMONTHS));
        else _byMonths = null;
        if (m.containsKey(WKST)) _wkst = (Integer)m.get(WKST);
        else _wkst = WeekDayByMonday;
    }


    /**
     * Writes only non-default values; readFromDict restores the defaults for absent keys.
     */
    private Map<String,Object> writeToDict(Map<String,Object> m)
    {
        // Only the index is written, never the frequency name, so readFromDict always takes its
        // first branch for maps from here.
        if (_freqIndex != FREQ_NONE_INDEX) m.put(FREQINDEX, _freqIndex);
        if (_until != 0) m.put(UNTIL, _until);
        if (_count > 0) m.put(COUNT, _count);
        if  (_interval > 1) m.put(INTERVAL, _interval);
        if (_byDay != null) {
            String bydayString = _byDay.BYDAYString();
            // BYDAYString gives null for an empty weekday mask, so an empty ByDay reads back as no
            // BYDAY at all.
            if (bydayString != null && bydayString.length() != 0) {
                m.put(BYDAY, bydayString);
            }
        }
        if (_byMonths != null && _byMonths.size() > 0) {
            m.put(BYMONTHS, SerializeUtil.serializeIntegerArray(_byMonths));
        }
        if (_wkst != WeekDayByMonday) {
            m.put(WKST, _wkst);
        }
        return m;
    }

    /**
     * An unknown name becomes index 0, a non-recurrent rule, rather than an error.
     */
    public void setFrequency(String s)
    {
        _freqIndex = _freqs.indexOf(s);
        if (_freqIndex == -1) _freqIndex = 0;
    }

    public void setInterval(int v)
    {
        _interval = v;
    }

    public void setCount(int v)
    {
        _count = v;
    }

    public void setWKSTString(String s)
    {
        // Accepts only the two-letter uppercase codes in _wkdays; anything else becomes Monday.
        _wkst = _wkdays.indexOf(s);
        if (_wkst == -1) _wkst = WeekDayByMonday;
    }

    @Override
    protected Object clone() {
        // super.clone copies fields shallowly; the ByDay and month list are copied next, so a
        // clone never shares them with this rule.
        RecurrenceRule rrule = null;
        try {
            rrule = (RecurrenceRule)super.clone();
        }
        catch (CloneNotSupportedException e) {
        }
        if (_byDay != null) rrule._byDay = (ByDay)_byDay.clone();
        if (_byMonths != null) rrule._byMonths = new ArrayList<Integer>(_byMonths);
        return rrule;
    }

    /**
     * Resource ids of the selected weekdays, ordered from the week start; null when there is no
     * BYDAY or its mask is empty.
     */
    public List<Integer> daysOfTheWeekResId()
    {
        if (_byDay == null) return null;
        return _byDay.daysOfTheWeekResIdWithWkst(_wkst);
    }


    /**
     * _wdays has bit i set for weekday i (0 Sunday); _ordwk[i] is that weekday's ordinal, 0
     * meaning every occurrence and negative values counting from the month end.
     */
    public static class ByDay implements Cloneable {
        private int _wdays = 0;
        private int[] _ordwk = new int[7];

        @Override
        protected Object clone() {
            ByDay byDay = null;
            try {
                byDay = (ByDay)super.clone();
            }
            catch (CloneNotSupportedException e) {

            }
            byDay._wdays = _wdays;
            // The ordinal array is copied so the clone and the original change independently.
            byDay._ordwk = _ordwk.clone();
            return byDay;
        }

        /**
         * Parses comma-separated items such as "MO", "2TU" or "-1FR": the last two characters name
         * the weekday and any prefix is the ordinal.
         */
        void setBYDAY(String BYDAYString)
        {
            _wdays = 0;
            for(int i=0; i<7; ++i) {
                _ordwk[i] = 0;
            }
            if (BYDAYString == null) return;
            StringTokenizer tok = new  StringTokenizer(BYDAYString, ",");
            while (tok.hasMoreTokens()) {
                String ds = tok.nextToken().trim();
                String ordString = null;
                // For a plain "MO", l is 0, so ordString stays null; Integer.parseInt(null) throws
                // NumberFormatException and the ordinal becomes 0.
                int l = ds.length()-2;
                if (l >0) {
                    ordString = ds.substring(0, l);
                    ds = ds.substring(l);
                }
                // Codes not in _wkdays, including lowercase ones, are skipped; a repeated weekday
                // keeps the ordinal of its last item.
                int wd = _wkdays.indexOf(ds);
                if (wd != -1) {
                    _wdays |= 1<<wd;
                    try {
                        _ordwk[wd] = Integer.parseInt(ordString);
                    }
                    catch (NumberFormatException e) {
                        _ordwk[wd] = 0;
                    }
                    // Ordinals above 53 are cleared; negative ones are kept as given.
                    if (_ordwk[wd] > 53) {
                        _ordwk[wd] = 0;
                    }
                }
            }
        }

        /**
         * Builds a set with one weekday and its ordinal; an index outside 0 to 6 leaves the set
         * empty.
         */
        public ByDay(int wdays, int ordwk)
        {
            _wdays = 0;
            for(int i=0; i<7; ++i) {
                _ordwk[i] = 0;
            }
            if (wdays < 0 || wdays >= 7) return;
            _wdays = 1<<wdays;
            _ordwk[wdays] = ordwk;
        }

        /**
         * Takes weekday resource ids as used by _weekDays, so initialize must have run; every
         * ordinal is cleared.
         */
        ByDay(List<Integer> array)
        {
            _wdays = 0;
            for(int i=0;i<7;++i) {
                _ordwk[i] = 0;
                if (array.contains(RecurrenceRule._weekDays[i])) {
                    _wdays |= 1<<i;
                }
            }
        }


        ByDay(String BYDAYString)
        {
            setBYDAY(BYDAYString);
        }

        /**
         * Writes weekdays from Sunday upward, each with a nonzero ordinal as prefix, e.g. Monday
         * plus last Friday gives "MO,-1FR", which setBYDAY reads back to the same mask and
         * ordinals.
         */
        String BYDAYString()
        {
            if (_wdays == 0) return null;
            StringBuilder sb = new StringBuilder(21);
            for(int i=0; i<7; ++i) {
                if ((_wdays & (1<<i)) != 0){
                    if (sb.length()>0)
                    {
                        sb.append(',');
                    }
                    if (_ordwk[i] != 0) {
                        sb.append(Integer.valueOf(_ordwk[i]));
                    }
                    sb.append(_wkdays.get(i));
                }
            }
            return sb.toString();
        }

        /**
         * Starts at wkst and wraps around, so wkst 1 lists Monday through Saturday, then Sunday.
         */
        List<Integer> daysOfTheWeekResIdWithWkst(int wkst)
        {
            if (_wdays == 0) return null;
            List<Integer> list = new ArrayList<Integer>(7);
            for(int i=wkst; i<7+wkst; ++i) {
                int wd = i%7;
                if ((_wdays & (1<<wd)) != 0) {
                    list.add(Integer.valueOf(RecurrenceRule._weekDays[wd]));
                }
            }
            return list;
        }

        /**
         * Switching a day on or off always clears its ordinal.
         */
        public void setEnable(boolean enable, int dayOfWeek)
        {
            if (dayOfWeek<0 || dayOfWeek >= 7) return;
            if (enable) {
                _wdays |=  (1<<dayOfWeek);
            }
            else {
                _wdays &= ~(1<<dayOfWeek);
            }
            _ordwk[dayOfWeek] = 0;
        }

        /**
         * Ordinals -1 and 1 to 4 use a phrase from ordWeekDays (-1 maps to its first entry) plus
         * the long name; other nonzero ordinals print as a number plus the long name; 0 uses the
         * short name.
         */
        public String localizedBYDAYStringWithWkst(int wkst)
        {
            if (_wdays == 0) return null;
            Resources rm = context.getResources();
            StringBuilder sb = new StringBuilder(30);
            for(int i=wkst; i<7+wkst; ++i) {
                int wd = i%7;
                if ((_wdays & (1<<wd)) != 0){
                    if (sb.length()>0)
                    {
                        sb.append(',');
                    }
                    int ord = _ordwk[wd];
                    if ((ord == -1) || ((ord > 0)&&(ord < 5))) {
                        if (ord < 0) ord = 0;
                        sb.append(rm.getString(ordWeekDays[ord]));
                        sb.append(rm.getString(longWeekDays[wd]));
                    }
                    else {
                        if (ord != 0){
                            sb.append(Integer.valueOf(ord));
                            sb.append(rm.getString(longWeekDays[wd]));
                        }
                        else {
                            sb.append(rm.getString(_weekDays[wd]));
                        }
                    }
                }
            }
            return sb.toString();
        }

        int ordinalityOnWeekday(int wdays)
        {
            // An index outside 0 to 6 gives 0, the same as no ordinal.
            if ((wdays <0) || (wdays >=7)) return 0;
            return _ordwk[wdays];
        }

        /**
         * An empty mask matches every weekday; n is reduced mod 7, so 8 tests Monday.
         */
        boolean isApplicableWeekday(int n)
        {
            if (_wdays == 0) return true;
            return (_wdays & (1<<(n%7))) != 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ByDay)) return false;
            if (_wdays != ((ByDay)o)._wdays) return false;
            for(int i=0; i<7; ++i) {
                if (_ordwk[i] != ((ByDay)o)._ordwk[i]) return false;
            }
            return true;
        }
    }

    public String localizedBYDAYString()
    {
        if (_byDay == null) return null;
        return _byDay.localizedBYDAYStringWithWkst(_wkst);
    }

    /**
     * Returns the held object itself, so changes made through it alter this rule.
     */
    public ByDay byDay()
    {
        return _byDay;
    }

    public void setByDay(ByDay byDay)
    {
        // A copy is stored, so later changes to the caller's ByDay do not reach this rule.
        _byDay = byDay!=null?(ByDay)byDay.clone():null;
    }

    public long nextDate(long ms)
    {
        // Index 0 (none) yields 0, the same value used for "no further date".
        if (_freqIndex == 0) return 0;
        long result;
        // Indexes 1 and 2 (daily, weekly) step by days; 3 and 4 step by months or years.
        if (_freqIndex<3) result = nextWeekLevelDate(ms);
        else result = nextMonthLevelDate(ms);
        if (_until != 0) {
            // Example: with _until at noon on a day, a result later that afternoon gives 0; a
            // result exactly equal to _until is still returned.
            if (result > _until) return 0;
        }
        return result;
    }

    public static int dayOfTheWeekResId(long ms){
        Calendar c = CalendarProfile.calendar();
        c.setTimeInMillis(ms);
        int wd = c.get(Calendar.DAY_OF_WEEK)-1;
        // Needs initialize to have filled _weekDays.
        return _weekDays[wd];
    }

    public static int[] dayOfTheWeekResIdArray()
    {
        // Returns the shared static array, not a copy.
        return _weekDays;
    }

    public int indexOfDayOfTheWeek(int dayOfTheWeekResId)
    {
        for(int i=0; i<7; ++i) {
            if (_weekDays[i] == dayOfTheWeekResId) return i;
        }
        // An id not in the table gives 0, the Sunday index, rather than an error.
        return 0;
    }

    public int[] daysOfTheWeekResIdArray()
    {
        int[] r = new int[7];
        // Rotates the table to start at the week start: wkst 1 gives MON first and SUN last in a
        // new array.
        for(int i=_wkst; i<7+_wkst; ++i) {
            r[i-_wkst] = _weekDays[i%7];
        }
        return r;
    }

    public void setDaysOfTheWeeks(List<Integer> array)
    {
        _byDay = null;
        // Zero or one selected day clears BYDAY, so the rule falls back to its date's own weekday;
        // two or more build a ByDay.
        if (array.size() > 1) {
            _byDay = new ByDay(array);
        }
    }

    public String frequency()
    {
        return _freqs.get(_freqIndex);
    }

    /**
     * An index outside 0 to 4 throws IndexOutOfBoundsException.
     */
    public static String freqAt(int index)
    {
        return _freqs.get(index);
    }

    public static List<String> freqArray()
    {
        return _freqs;
    }

    public static int freqIndex(String fs)
    {
        // Unlike setFrequency, an unknown name gives -1 here.
        return _freqs.indexOf(fs);
    }

    public String WKSTString()
    {
        return _wkdays.get(_wkst);
    }

    public int wkst()
    {
        return _wkst;
    }

    /**
     * For weekly BYDAY rules, moves ms forward 0 to 6 days to the first allowed weekday. Example:
     * BYDAY MO,TH from Friday checks Fri, Sat, Sun, then Mon, giving +3 days.
     */
    public long adjustedDate(long ms)
    {
        if (_freqIndex != FREQ_WEEKLY_INDEX) return ms;
        if (_byDay == null) return ms;

        Calendar c = CalendarProfile.calendar();
        c.setTimeInMillis(ms);
        int wd = c.get(Calendar.DAY_OF_WEEK)-1;
        int next = wd + 7;
        while(wd < next) {
            if (_byDay.isApplicableWeekday(wd)) {
                if (wd != (next - 7)) {
                    c.add(Calendar.DAY_OF_MONTH, wd - (next-7));
                    ms = c.getTimeInMillis();
                }
                return ms;
            }
            ++wd;
        }
        return ms;
    }
    /**
     * 0 removes the end date.
     */
    public void setUntil(long date)
    {
        _until = date;
    }

    public byte[] serialize() {
        // A non-recurrent rule serializes to null instead of an empty map.
        if (!isRecurrent()) return null;
        return SerializeUtil.serializeStringObjectMap(writeToDict(new HashMap<String, Object>()));
    }

    public void deserialize(byte[] data) {
        Map<String, Object> m = SerializeUtil.deserializeStringObjectMap(data);
        // readFromDict resets every field, so this fully replaces the current rule.
        readFromDict(m);
    }

    public boolean isRecurrent()
    {
        return _freqIndex != FREQ_NONE_INDEX;
    }

    @Override
    public String toString() {
        // Same gating as serialize; the text is the map's string form, with only non-default
        // fields.
        if (!isRecurrent()) return null;
        Map<String, Object> m = new HashMap<String, Object>();
        writeToDict(m);
        return m.toString();
    }

    public int count()
    {
        return _count;
    }

    public int interval()
    {
        return _interval;
    }

    public long until()
    {
        return _until;
    }

    /**
     * The held list itself; writes to it change this rule.
     */
    public List<Integer> byMonths()
    {
        return _byMonths;
    }

    public void setByMonths(List<Integer> byMonths)
    {
        // null or empty both store null, which nextMonthLevelDate and writeToDict treat as no
        // months.
        if (byMonths == null || byMonths.size() == 0) {
            _byMonths = null;
        }
        else {
            // Entries are copied, so the caller's list is never kept.
            if (_byMonths == null) {
                _byMonths = new ArrayList<Integer>(byMonths);
            }
            else {
                _byMonths.clear();
                _byMonths.addAll(byMonths);
            }
        }
    }

    public int maxRecurrenceCount()
    {
        int mc = MaxRecurrenceCount[_freqIndex];
        // Example: weekly with count 10 and no end date gives 10; count 300 or any end date gives
        // the weekly cap of 208.
        return ((_count != 0) && (_count <= mc) && (_until == 0)) ? _count : mc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecurrenceRule)) return false;

        // Compares all seven fields; the month lists must match in order as well as in content.
        if (_freqIndex != ((RecurrenceRule) o)._freqIndex) return false;
        if (_until != ((RecurrenceRule) o)._until) return false;
        if (_count != ((RecurrenceRule) o)._count) return false;
        if (_interval != ((RecurrenceRule) o)._interval) return false;
        if (_wkst != ((RecurrenceRule) o)._wkst) return false;
        if (_byDay == null) {
            if (((RecurrenceRule) o)._byDay != null) return false;
        }
        else {
            if (!_byDay.equals(((RecurrenceRule) o)._byDay)) return false;
        }
        if (_byMonths == null) {
            if (((RecurrenceRule) o)._byMonths != null) return false;
        }
        else if ( !_byMonths.equals(((RecurrenceRule) o)._byMonths)) return false;
        return true;
    }

    public RecurrenceRule()
    {
        this(FREQ_NONE);
    }

    /**
     * An unknown or null frequency leaves the rule non-recurrent.
     */
    public RecurrenceRule(String frequency)
    {
        setFrequency(frequency);
    }
}
