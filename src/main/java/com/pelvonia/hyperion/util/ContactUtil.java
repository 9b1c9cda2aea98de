/*
 * Picks a contact and reads its mail address through one of two implementations chosen by platform
 * level. Both static entry points load the implementation by reflection on first use and then
 * forward to its abstract methods.
 */
package com.pelvonia.hyperion.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public abstract class ContactUtil
{
    public static
    void
    startPickContactActivity(Activity activity,int requestCode)
    {
        if( _impl==null ) loadImpl();

        _impl._startPickContactActivity(activity,requestCode);
    }
    public static
    String
    getMailAddressFrom(Activity activity,Intent data)
    {
        if( _impl==null ) loadImpl();

        return _impl._getMailAddressFrom(activity,data);
    }

    protected abstract String _getMailAddressFrom(Activity activity,Intent data);
    protected abstract void _startPickContactActivity(Activity activity,int requestCode);

    private static
    void
    loadImpl()
    {
        // ECLAIR is API level 5, where the ContactsContract provider appeared; older devices get
        // the legacy Contacts implementation.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ){
            loadImpl("ContactUtil4");
        }
        else{
            loadImpl("ContactUtil5");
        }
    }
    private static
    void
    loadImpl(String clsName)
    {
        clsName = "com.pelvonia.hyperion.util."+clsName;
        try{
            // asSubclass rejects a class that does not extend ContactUtil, and newInstance needs
            // an accessible no-argument constructor; any failure surfaces as
            // IllegalStateException.
            Class<? extends ContactUtil> cls = Class.forName(clsName).asSubclass(ContactUtil.class);
            _impl = cls.newInstance();
        }
        catch( Exception e ){
            throw new IllegalStateException(e);
        }
    }
    private static ContactUtil _impl;
}
