/*
 * Holds inserted rows in memory and answers queries with phone rows joined to their contact's name
 * and photo.
 */
package provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which the host
 * registers. It keeps the raw contacts and the name, phone and photo rows inserted into it, and
 * answers a query on phone rows (all of them, or one by its Uri's id) with the phone's number,
 * its contact's display name and photo Uri.
 */
public class ContactsProviderStub extends ContentProvider {

    private final List<ContentValues> dataRows = new ArrayList<>();
    private long rawContacts;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (uri.getPath().startsWith("/raw_contacts")) {
            return ContentUris.withAppendedId(uri, ++rawContacts);
        }
        ContentValues row = new ContentValues(values);
        row.put(ContactsContract.Data._ID, (long) dataRows.size() + 1);
        dataRows.add(row);
        return ContentUris.withAppendedId(uri, dataRows.size());
    }

    /**
     * Ignores selection and sort order, which the platform provider applies.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection
                : new String[]{Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_URI};
        MatrixCursor cursor = new MatrixCursor(columns);
        String id = uri.getLastPathSegment();
        for (ContentValues row : dataRows) {
            if (!Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(ContactsContract.Data.MIMETYPE))
                    || (id.matches("[0-9]+") && !id.equals(row.getAsString(Phone._ID)))) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = column(row, columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private Object column(ContentValues phone, String column) {
        Long rawContact = phone.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
        switch (column) {
            case Phone.NUMBER:
            case Phone._ID:
                return phone.get(column);
            case Phone.DISPLAY_NAME:
                ContentValues name = sibling(rawContact, StructuredName.CONTENT_ITEM_TYPE);
                return name == null ? null : name.getAsString(StructuredName.DISPLAY_NAME);
            case Phone.PHOTO_URI:
                ContentValues photo = sibling(rawContact, Photo.CONTENT_ITEM_TYPE);
                return photo == null ? null : ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
                        photo.getAsLong(ContactsContract.Data._ID)).toString();
            default:
                return null;
        }
    }

    private ContentValues sibling(Long rawContact, String mimeType) {
        for (ContentValues row : dataRows) {
            if (mimeType.equals(row.getAsString(ContactsContract.Data.MIMETYPE))
                    && rawContact != null && rawContact.equals(row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Same type for every Uri, unlike the platform provider.
     */
    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_ITEM_TYPE;
    }

    /**
     * Changes nothing and returns 0, as does update; the platform provider removes or changes
     * matching rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
