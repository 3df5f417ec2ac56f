/*
 * Writes a small workbook to a temp file, with a header row, six data rows and two formula cells,
 * and reads it back through XlsBatchServiceImpl.getRequestAuth. The result is grouped by request
 * id, then employee id, then app id. Reading stops at the first row with no userid. A path that
 * does not exist must end in IllegalStateException with the path in its message.
 */
package com.mellavio.cas.batch.xls.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mellavio.cas.batch.xls.object.ReqAuth;
import com.mellavio.cas.batch.xls.object.UserAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class XlsBatchServiceImplTest {

	/**
	 * Numbers become numeric cells, stored as doubles; null leaves the cell out, which is how row
	 * 5 gets a blank userid; anything else is cast to String.
	 */
	private static void row(XSSFSheet sheet, int n, Object... cells) {
		XSSFRow r = sheet.createRow(n);
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] instanceof Number) {
				r.createCell(i).setCellValue(((Number) cells[i]).doubleValue());
			} else if (cells[i] != null) {
				r.createCell(i).setCellValue((String) cells[i]);
			}
		}
	}

	@Test
	public void readsRequestsUsersAndAppsUntilBlankUserId() throws Exception {
		File f = File.createTempFile("batchreq", ".xlsx");
		f.deleteOnExit();
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			XSSFSheet s = wb.createSheet("batchreq");
			row(s, 0, "reqid", "reqdate", "empid", "appsid", "userid", "passwd");
			row(s, 1, "R1", "2026-12-01", 61017, "mail", "u61017", "p1");
			row(s, 2, "R1", "2026-12-02", 61017, "hr", "h61017", "p2");
			// A second mail row for the same employee replaces the first, so the reader keeps
			// m61017 and p3, and R1's employee ends up with 2 apps.
			row(s, 3, "R1", "2026-12-03", 61017, "mail", "m61017", "p3");
			row(s, 4, "R2", "2026-12-04", 61018, "hr", "h61018", "p4");
			// The missing userid ends the read here, so R3 and R4 never appear and only R1 and R2
			// are read.
			row(s, 5, "R3", "2026-12-05", 61019, "hr", null, "p5");
			row(s, 6, "R4", "2026-12-06", 61020, "hr", "h61020", "p6");
			// formula cells read as what they evaluate to, text as well as numbers
			s.getRow(2).createCell(5).setCellFormula("\"p\"&\"2\"");
			s.getRow(4).createCell(2).setCellFormula("61000+18");
			XSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
			wb.write(out);
		}

		Map<String, ReqAuth> req = new XlsBatchServiceImpl().getRequestAuth(f.getPath());

		assertEquals(2, req.size());
		// The description is the reqdate of R1's first row, not of its later rows.
		assertEquals("2026-12-01", req.get("R1").getReqDesc());
		UserAuth u = req.get("R1").getUserAuth("61017");
		assertEquals(2, u.getAppsAuth().size());
		assertEquals("m61017", u.getAppsAuth("mail").getUserid());
		assertEquals("p3", u.getAppsAuth("mail").getPasswd());
		assertEquals("h61017", u.getAppsAuth("hr").getUserid());
		assertEquals(1, req.get("R2").getUserAuth().size());
		assertEquals("h61018", req.get("R2").getUserAuth("61018").getAppsAuth("hr").getUserid());
		assertNull(req.get("R4"));
		// The password of the hr app comes from the text formula's cached result.
		assertEquals("p2", u.getAppsAuth("hr").getPasswd());

		try {
			new XlsBatchServiceImpl().getRequestAuth(f.getPath() + ".missing");
			fail("a missing workbook read as empty");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains(".missing"));
		}
	}
}
