/*
 * Buffers written bytes in memory and, on close, calls SetupScreen.deleteRecord for the name, then
 * opens or creates that record store and adds the bytes as one record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreOutputStream extends ByteArrayOutputStream
{
	public RecordStoreOutputStream(String recordName)
	{
		this.recordName = recordName;
	}
	
	public final void close() throws IOException
	{
		super.close();
		// save name and content
		byte[] recordData = toByteArray();
		// delete existing record
		SetupScreen.deleteRecord(recordName);
		// re-create record for saving
		RecordStore recordStore = null;
		// save data to new record
		try
		{
			(recordStore = RecordStore.openRecordStore(recordName, true)).addRecord(recordData, 0, recordData.length);
		}
		catch(RecordStoreException _e) {}
		// Errors are swallowed, so a failed save is silent; the store is closed only if it was
		// opened.
		if(recordStore != null)
			try { recordStore.closeRecordStore(); }
			catch(RecordStoreException _e2) {}
	}
	
	private final String recordName;
}
