/*
 * Fills the shipped OTC instruction PDF template through PdfExportUtils.exportPdf with a map of
 * field values, then reads the written file back with PDFBox and checks that each value comes out
 * as a line of text of its own. The template is loaded from the classpath as a resource, so a
 * missing resource fails assertNotNull before any export runs.
 */
package cms.tmx.query.current.views;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cms.tmx.utils.PdfExportUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OTC instruction export of NewInstructionQueryPart: the shipped template, found as the part
 * finds it, filled with the fields the part writes, Chinese and Latin text alike.
 */
class OtcInstructionReportTest {

	@Test
	void templateTakesEveryFieldTheExportWrites(@TempDir Path dir) throws Exception {
		// The values mix Chinese characters, comma-grouped numbers and a date, so each kind must
		// come through the fill and the text extraction unchanged.
		Map<String, String> data = new LinkedHashMap<>();
		data.put("side", "申购");
		data.put("leader", "admin,张三");
		data.put("secId", "000001");
		data.put("secName", "平安银行");
		data.put("price", "1,234.5000");
		data.put("valueType", "金额（元）");
		data.put("amountOrQty", "10,000.00");
		data.put("date", "2026-12-12");
		InputStream template = getClass().getClassLoader()
				.getResourceAsStream("template/OtcInstructionReport.pdf");
		assertNotNull(template);
		File out = dir.resolve("ins.pdf").toFile();
		PdfExportUtils.exportPdf(template, out.getPath(), data);

		try (PDDocument doc = PDDocument.load(out)) {
			// Splitting on \R (any line break) and then using contains means each value must be a
			// whole extracted line: a value run together with neighbouring text, or cut short,
			// fails.
			List<String> lines = Arrays.asList(new PDFTextStripper().getText(doc).split("\\R"));
			for (String value : data.values()) {
				// The value itself is the failure message, so a failure names the value that went
				// missing.
				assertTrue(lines.contains(value), value);
			}
		}
	}
}
