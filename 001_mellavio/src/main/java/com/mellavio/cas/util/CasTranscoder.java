/*
 * Turns cache values into Java serialization bytes for the spymemcached client and back again.
 * encode writes the object graph with flag 0, and decode reads the same stream format back.
 */
package com.mellavio.cas.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import net.spy.memcached.CachedData;
import net.spy.memcached.transcoders.Transcoder;

public class CasTranscoder implements Transcoder<Object>{

	@Override
	public boolean asyncDecode(CachedData cachedData) {

		// With false, the client is not asked to decode this value on a separate thread.
		return false;
	}

	@Override
	public CachedData encode(Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		CachedData encoded = null;
		ObjectOutput out = null;
		try {
			
			  out = new ObjectOutputStream(bos);   
			  out.writeObject(obj);
			  out.flush();
			  byte[] bufstream = bos.toByteArray();
			  // The flag is always 0, and the stored length is the full serialized byte count.
			  encoded = new CachedData(0,bufstream,bufstream.length);
			
		} catch (IOException e) {
			// A value that cannot be serialized is reported to the caller as
			// IllegalArgumentException.
			throw new IllegalArgumentException("not serializable: " + obj.getClass().getName(), e);
		}
		finally {
	      try {
	        bos.close();
	      } catch (IOException ex) {
	    	  ex.printStackTrace();
	      }
	    }
		return encoded;
	}

	@Override
	public Object decode(CachedData cachedData) {
		byte[] bufstream = cachedData.getData();
		ByteArrayInputStream bis = null;
		ObjectInput in = null;
		Object o = null;
		try{
			bis = new ByteArrayInputStream(bufstream);
			in = new ObjectInputStream(bis);
			// Any read or class-lookup failure prints a stack trace and returns null.
			o = in.readObject(); 
		
		
		} catch (ClassNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
			    if (in != null) {
			      in.close();
			    } 
			  } catch (IOException ex) {
				  ex.printStackTrace();
			  }
		}
		return o;
	}

	@Override
	public int getMaxSize() {

		// 1024*20*1024 = 20,971,520 bytes, which is 20 MiB.
		return 1024*20*1024;
	}

	public void initialize() {
	}
}
