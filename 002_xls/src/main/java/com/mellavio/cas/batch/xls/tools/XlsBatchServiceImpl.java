package com.mellavio.cas.batch.xls.tools;

import com.mellavio.cas.batch.xls.object.AppsAuth;
import com.mellavio.cas.batch.xls.object.ReqAuth;
import com.mellavio.cas.batch.xls.object.UserAuth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Named;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.util.Strings;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@Named("xlsBatchService")
public class XlsBatchServiceImpl implements XlsBatchService {
	private final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Missing, blank, boolean and error cells all read as "". Numbers are rounded to whole digits
	 * without an exponent, so 12345.6 becomes "12346" and 1.0E7 becomes "10000000". A formula cell
	 * reads as the value it evaluated to.
	 */
	private String _getValue(Cell c) {
		String ret = "";
		if (c!=null && c.getCellType()!=Cell.CELL_TYPE_BLANK) {
			switch (c.getCellType()==Cell.CELL_TYPE_FORMULA ? c.getCachedFormulaResultType() : c.getCellType()) {
				case Cell.CELL_TYPE_NUMERIC:
					ret = String.format("%.0f", c.getNumericCellValue());
					break;
				case Cell.CELL_TYPE_STRING:
					ret = c.getStringCellValue();
					break;
			}
		}
		return ret;
	}

	@Override
	public Map<String,ReqAuth> getRequestAuth(String path) {
		Map<String,ReqAuth> ret = new HashMap<String,ReqAuth>();
		FileInputStream fis = null;
	  try {
		  // FileInputStream obtains input bytes 
		  // from the source file
		  fis = new FileInputStream(new File(path));

		  // creating Workbook instance that refers to .xlsx file
		  XSSFWorkbook wb = new XSSFWorkbook(fis);
		  // read the sheet named "batchreq"
		  XSSFSheet sheet = wb.getSheet("batchreq");
		  // get iterator to all the rows in a sheet
		  Iterator<Row> rowIterator = sheet.iterator();
		  
		  // An empty sheet throws here, and a missing "batchreq" sheet throws just above. The
		  // catch then reports the read as failed.
		  rowIterator.next(); // skip headers
		  ReqAuth reqAuth = null;
		  UserAuth userAuth = null;
		  
		  // reading stops at the first row without a user id
		  boolean isFinish = false;		  
		  while (rowIterator.hasNext() && !isFinish) {
		  	// This stays true when the row is skipped by continue, so the loop condition ends
		  	// reading there.
		  	isFinish = true;
		  	
		    Row crow = rowIterator.next();
		    String reqid = _getValue(crow.getCell(0));
		    String reqdate = _getValue(crow.getCell(1));
		    String empid = _getValue(crow.getCell(2));
		    String appsid = _getValue(crow.getCell(3));
		    String userid = _getValue(crow.getCell(4));
		    String passwd = _getValue(crow.getCell(5));
		    
		    if (Strings.isBlank(userid)) continue;
	    	
		    isFinish = false;
		    
		    reqAuth = ret.get(reqid);
		    if (reqAuth==null) {
		    	// Only the first row of a request sets its description, taken from the date
		    	// column.
		    	reqAuth = new ReqAuth(reqid,reqdate);
		    	ret.put(reqid,reqAuth);
		    }
		    
		    userAuth = reqAuth.getUserAuth(empid);
		    if (userAuth==null) {
		    	userAuth = new UserAuth(empid);
		    	reqAuth.getUserAuth().put(empid,userAuth);
		    }

		    // A repeated app id for the same request and employee overwrites the earlier row.
		    userAuth.getAppsAuth().put(appsid, new AppsAuth(appsid,userid,passwd));
		  }
		  
		} catch(Exception e) {
		   // Any failure fails the whole read: no partial map is returned.
		   throw new IllegalStateException("batch request read failed: " + path, e);
		}
		finally {
			if (fis != null) {
				try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	  
	  return ret;		
	}

}
