/*
 * Implements contact picking and mail lookup on ContactsContract: the pick intent lists contacts,
 * the returned contact URI yields the contact _ID, and a query on the Email data table filtered by
 * CONTACT_ID gives the address.
 */
package com.pelvonia.hyperion.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactUtil5 extends ContactUtil
{
    @Override
    public
    void
    _startPickContactActivity(Activity activity,int requestCode)
    {
        Uri       uri    = ContactsContract.Contacts.CONTENT_URI;
        Intent    i      = new Intent(Intent.ACTION_PICK,uri);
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
            cur = managed = activity.managedQuery(data.getData(),null,null,null,null);
            // An empty result from either query makes the method return null rather than throw.
            if( !cur.moveToFirst() )
                return null;

            String contactId = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            // This cursor replaces the managed one and belongs to this method, so the finally
            // block closes it.
            cur = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                                      null,
                                                      ContactsContract.CommonDataKinds.Email.CONTACT_ID+"=?",
                                                      new String[]{contactId},
                                                      null);
            if( !cur.moveToFirst() )
                return null;

            // DATA1 is the column holding the address itself; only the first matching row is read.
            return cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA1));
        }
        finally{
            // The activity closes the cursor from managedQuery itself.
            if( cur != null && cur != managed )
                cur.close();
        }
    }
}
