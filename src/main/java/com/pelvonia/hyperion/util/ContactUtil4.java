/*
 * Implements contact picking and mail lookup on the legacy Contacts provider: the pick intent
 * lists people, the URI in the result intent is queried for the person's _ID, and that ID filters
 * the email contact methods.
 */
package com.pelvonia.hyperion.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

public class ContactUtil4 extends ContactUtil
{
    @Override
    public
    void
    _startPickContactActivity(Activity activity,int requestCode)
    {
        Uri       uri    = Contacts.People.CONTENT_URI;
        Intent    i      = new Intent(Intent.ACTION_PICK,uri);
        // The chosen contact comes back to the activity's onActivityResult under requestCode; that
        // result Intent is what _getMailAddressFrom expects.
        activity.startActivityForResult(i,requestCode);
    }

    @Override
    public
    String
    _getMailAddressFrom(Activity activity,Intent data)
    {
        Cursor cur = null;
        Cursor managed = null;
        try{
            // managed remembers the activity-owned cursor so the finally block can tell it apart
            // from the second query.
            cur = managed = activity.managedQuery(data.getData(),null,null,null,null);
            if( !cur.moveToFirst() )
                return null;

            String contactId = cur.getString(cur.getColumnIndexOrThrow(Contacts.People._ID));
            // Replaces the cursor from managedQuery, which finally leaves to the activity.
            cur = activity.getContentResolver().query(Contacts.ContactMethods.CONTENT_EMAIL_URI,
                                                      null,
                                                      Contacts.ContactMethods.PERSON_ID+"=?",
                                                      new String[]{contactId},
                                                      null);
            if( !cur.moveToFirst() )
                return null;

            // With several addresses only the first row's value is returned; no sort order is
            // requested.
            return cur.getString(cur.getColumnIndexOrThrow(Contacts.ContactMethods.DATA));
        }
        finally{
            // The activity closes the cursor from managedQuery itself.
            if( cur != null && cur != managed )
                cur.close();
        }
    }
}
