/*
 * Fills a PDF template's form fields from a name-to-value map, flattens them and saves the result
 * to a file path; failures are logged, not thrown.
 */
package cms.tmx.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/**
 * 用PDF模板的表单域导出PDF：按域名填入dataMap中的值。
 */
public class PdfExportUtils {
	private static final Logger logger = LogManager.getLogger(PdfExportUtils.class);

	public static void exportPdf(InputStream template, String path, Map<String, String> dataMap) {
		// The template stream and the document are both closed on exit, so the caller's stream
		// cannot be read again afterwards.
		try (InputStream in = template; PDDocument doc = PDDocument.load(in)) {
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			if (form != null) {
				for (Map.Entry<String, String> e : dataMap.entrySet()) {
					PDField field = form.getField(e.getKey());
					// Keys with no matching field are skipped, and a null value empties the field.
					if (field != null) {
						field.setValue(e.getValue() == null ? "" : e.getValue());
					}
				}
				// Flattening turns the filled fields into page content, so the output is no longer
				// an editable form.
				form.flatten();
			}
			// Reached only when loading and filling succeed, so a failed export writes no file; a
			// template without a form is saved unchanged.
			doc.save(path);
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: the field font has no glyph for a character
			logger.error("导出PDF失败", e);
		}
	}
}
