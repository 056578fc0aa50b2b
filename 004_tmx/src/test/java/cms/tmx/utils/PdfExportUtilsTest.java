/*
 * Builds a one-page template with a single text field in memory, exports it through PdfExportUtils
 * and reads the saved file back. A second test passes bytes that are not a PDF and checks that no
 * file appears.
 */
package cms.tmx.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfExportUtilsTest {

	@Test
	void fillsTemplateFields(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream template = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDResources res = new PDResources();
			// The default appearance refers to /Helv, which these resources map to Helvetica so
			// the value can be drawn.
			res.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
			form.setDefaultResources(res);
			form.setDefaultAppearance("/Helv 10 Tf 0 g");
			PDTextField field = new PDTextField(form);
			field.setPartialName("price");
			PDAnnotationWidget widget = field.getWidgets().get(0);
			widget.setRectangle(new PDRectangle(50, 700, 200, 20));
			// The widget is placed on the page and added to its annotations, so the field has a
			// visible spot there.
			widget.setPage(page);
			page.getAnnotations().add(widget);
			form.getFields().add(field);
			doc.save(template);
		}
		File out = dir.resolve("out.pdf").toFile();
		PdfExportUtils.exportPdf(new ByteArrayInputStream(template.toByteArray()), out.getPath(),
				Collections.singletonMap("price", "1,234.5000"));
		try (PDDocument doc = PDDocument.load(out)) {
			assertEquals(1, doc.getNumberOfPages());
			String text = new org.apache.pdfbox.text.PDFTextStripper().getText(doc);
			// After flattening, the value is page text, so the text stripper finds it.
			assertEquals("1,234.5000", text.trim());
		}
	}

	@Test
	void badTemplateWritesNothing(@TempDir Path dir) {
		File out = dir.resolve("bad.pdf").toFile();
		PdfExportUtils.exportPdf(new ByteArrayInputStream("not a pdf".getBytes()), out.getPath(), Collections.emptyMap());
		// Loading fails inside exportPdf, which logs instead of throwing, so the missing file is
		// the only sign of the failure.
		assertFalse(out.exists());
	}
}
