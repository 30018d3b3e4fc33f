/*
 * Collects email addresses from the device contacts into a list that the caller supplies. The
 * constructor runs the whole lookup at once, on the calling thread. It queries the raw contacts
 * table for contact ids and the deleted flag, then runs a separate email query for each raw
 * contact that is not deleted.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class EmailContacts
{

	Activity m_context;
	ArrayList<String> m_emails;
	
	/**
	 * The caller's list is filled in place; anything already in it is removed first.
	 */
	public EmailContacts(Activity a, ArrayList<String> emails)
	{
		m_context = a;
		m_emails = emails;
		
		populateContacts(m_context,m_emails);
		
		
	}
	
	
	/**
	 * Issues one email query per live raw contact, so cost grows with the number of contacts.
	 */
	private void populateContacts(Activity a, ArrayList<String> emails) 
	{
		
	    emails.clear();

		Uri CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
		
	    String contact_id = ContactsContract.RawContacts.CONTACT_ID;
	    String deleted = ContactsContract.RawContacts.DELETED;

	    String[] projection = new String[] { contact_id, deleted };
	    
	    // The cursor is not tied to the activity, which would requery it on restart; it is closed
	    // here by hand.
	    Cursor rawContacts = a.getContentResolver().query(CONTENT_URI, projection, null, null, null);

	    if(rawContacts != null)
	    {
	    	int contactIdIdx = rawContacts.getColumnIndex(contact_id);
	    	int deletedIdx = rawContacts.getColumnIndex(deleted);
		
	    	// Returns with the list left empty when the query gives no rows.
	    	if (rawContacts != null && rawContacts.isClosed() == false && rawContacts.moveToFirst()) 
	    	{
	    		do 
	    		{
	    			if (rawContacts != null && rawContacts.isClosed() == false)
	    			{
	    				int cId = rawContacts.getInt(contactIdIdx);
	    				// Raw contacts flagged as deleted are skipped, but their rows still come
	    				// back from the query.
	    				boolean isDeleted = rawContacts.getInt(deletedIdx) == 1;

	    				if (!isDeleted)
	    				{
	    					// get emails
	    					getEmails(a, cId, emails);
	    				}
	    			}
	    		} while (rawContacts != null && rawContacts.isClosed() == false && rawContacts.moveToNext());
	    		
	    	}

	    	rawContacts.close();    
	    }
	    
		
	}

			
	private void getEmails(Activity a, int contactId, ArrayList<String> emails) 
	{
		String email = null;

		Uri EmailCONTENT_URI =  ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		String EmailCONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
		String DATA = ContactsContract.CommonDataKinds.Email.DATA;
		
		String[] projection = new String[]{DATA};

		// Matches on the aggregate contact id, so the query returns every address of that contact,
		// not just those of this raw contact.
		Cursor emailCursor = a.getContentResolver().query(EmailCONTENT_URI, projection, EmailCONTACT_ID+"=?", new String[]{String.valueOf(contactId)}, null);

		if (emailCursor != null && emailCursor.moveToFirst()) 
		{
			do 
			{
				int colIdx = emailCursor.getColumnIndex(DATA);
				email = emailCursor.getString(colIdx);
				
				emails.add(email);

			} while (emailCursor.moveToNext());
		}

		emailCursor.close();

	}
	
	

}
