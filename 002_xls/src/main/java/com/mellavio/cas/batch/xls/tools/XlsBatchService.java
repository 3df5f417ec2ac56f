package com.mellavio.cas.batch.xls.tools;

import com.mellavio.cas.batch.xls.object.ReqAuth;

import java.util.Map;

public interface XlsBatchService {
	
	/**
	 * Reads the workbook at path and groups its rows by request id. A workbook that cannot be read
	 * (missing file, no "batchreq" sheet, a row that fails) throws IllegalStateException.
	 */
	public Map<String,ReqAuth> getRequestAuth(String path);
	
}
