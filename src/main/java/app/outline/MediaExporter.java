/*
 * Writes an attachment into a payload, either as its full content or, in preview mode, as
 * something displayable.
 */
package app.outline;

import app.db.DatabaseAccess;
import app.db.model.PageRecord;
import app.payload.Payload;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;

public class MediaExporter {
	
	public static void exportMedia(DatabaseAccess db, Connection connection, int recordId, boolean preview, Payload payload) throws UnsupportedEncodingException {
		if (recordId >= 0) {
			PageRecord page = db.getAttachment(connection,recordId);
			if (page != null) {
				String name = page.getName();
				// Every character outside ASCII letters, digits and underscore becomes "_", so "My
				// file.pdf" gives "My_file_pdf" before the extension is added.
				String safeName = name.replaceAll("[^a-zA-Z0-9_]","_");
				String mimeType = page.getMimeType();
				String fileType = page.getFileType();
				byte[] data = page.getData();
				if (preview) {
					byte[] thumbnailData = page.getThumbnail();
					byte[] textData = null;
					if (page.getPlainText() != null) {
						textData = page.getPlainText().getBytes("UTF-8");
					}
					// anything but a non-empty image falls back to the thumbnail, then to the text
					if (mimeType.length() < "image/".length() || !("image/".equals(mimeType.substring(0,"image/".length()))) || data == null || data.length <= 0) {
						// A thumbnail is always sent as PNG; if neither a thumbnail nor text
						// exists, nothing is written to the payload.
						if (thumbnailData != null && thumbnailData.length > 0) {
							payload.acceptText("image/png");
							payload.setName(safeName + ".png");
							payload.setData(thumbnailData);
							return;
						}
						if (textData != null && textData.length > 0) {
							payload.acceptText("text/plain");
							payload.setName(safeName + ".txt");
							payload.setData(textData);
						}
						return;
					}
					payload.acceptText(mimeType);
					payload.setName(safeName + "." + fileType);
					payload.setData(data);
				} else {
					// Without stored data only the attachment id is sent, as a value, with no name
					// or mime type.
					if (data == null || data.length <= 0) {
						payload.setValue(Integer.toString(page.getId()));
						return;
					}
					payload.acceptText(mimeType);
					payload.setName(safeName + "." + fileType);
					payload.setData(data);
				}
			}
		}
	}
	
}
