// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks: it answers the contacts list and each contact's phones and e-mails, selected by
// "contact_id = N", from the contacts added to it.
package com.ralvanex.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

public class DeviceContacts extends ContentProvider {
    static class Contact {
        final String name;
        final List<String> phones;
        final List<String> emails;

        Contact(String name, List<String> phones, List<String> emails) {
            this.name = name;
            this.phones = phones;
            this.emails = emails;
        }
    }

    private final List<Contact> contacts = new ArrayList<>();

    public static DeviceContacts install() {
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    public DeviceContacts add(String name, String[] phones, String[] emails) {
        contacts.add(new Contact(name, Arrays.asList(phones), Arrays.asList(emails)));
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if (path.equals("/contacts")) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < contacts.size(); i++)
                c.addRow(new Object[] {String.valueOf(i + 1), contacts.get(i).name, contacts.get(i).phones.isEmpty() ? "0" : "1"});
            return c;
        }
        // The contact number is taken from the digits in selection alone, and selectionArgs,
        // projection and sortOrder are never read, whereas the real contacts provider applies all
        // of them as an SQL query.
        Contact contact = contacts.get(Integer.parseInt(selection.replaceAll("[^0-9]", "")) - 1);
        MatrixCursor c = new MatrixCursor(new String[] {"contact_id", "data1"});
        for (String value : path.endsWith("/phones") ? contact.phones : contact.emails)
            c.addRow(new Object[] {contacts.indexOf(contact) + 1, value});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // This stub always answers null, while the real contacts provider answers a MIME type for
        // each of its URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
