package app.outline;

import app.db.DatabaseAccess;
import app.db.model.PageRecord;
import app.payload.Payload;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;

public class MediaExporter {
	
	public static void exportMedia(DatabaseAccess db, Connection connection, int bookid, boolean thumbnail, Payload _response) throws UnsupportedEncodingException {
		if (bookid >= 0) {
			PageRecord page = db.getAttachment(connection,bookid);
			if (page != null) {
				String title = page.getName();
				String safeName = title.replaceAll("[^a-zA-Z0-9_]","_");
				String encoding = page.getMimeType();
				String resolution = page.getFileType();
				byte[] original_selection = page.getData();
				if (thumbnail) {
					byte[] thumbnail_selection = page.getThumbnail();
					byte[] text_selection = null;
					if (page.getPlainText() != null) {
						text_selection = page.getPlainText().getBytes("UTF-8");
					}
					// anything but a non-empty image falls back to the thumbnail, then to the text
					if (encoding.length() < "image/".length() || !("image/".equals(encoding.substring(0,"image/".length()))) || original_selection == null || original_selection.length <= 0) {
						if (thumbnail_selection != null && thumbnail_selection.length > 0) {
							_response.acceptText("image/png");
							_response.setName(safeName + ".png");
							_response.setData(thumbnail_selection);
							return;
						}
						if (text_selection != null && text_selection.length > 0) {
							_response.acceptText("text/plain");
							_response.setName(safeName + ".txt");
							_response.setData(text_selection);
						}
						return;
					}
					_response.acceptText(encoding);
					_response.setName(safeName + "." + resolution);
					_response.setData(original_selection);
				} else {
					if (original_selection == null || original_selection.length <= 0) {
						_response.setValue(Integer.toString(page.getId()));
						return;
					}
					_response.acceptText(encoding);
					_response.setName(safeName + "." + resolution);
					_response.setData(original_selection);
				}
			}
		}
	}
	
}
