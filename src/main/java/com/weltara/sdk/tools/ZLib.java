/*
 * Compresses and decompresses byte data with raw DEFLATE streams, with no zlib header or checksum,
 * because both the Deflater and the Inflater are created with nowrap set to true. Each byte-array
 * method wraps its input in a stream and calls the stream version, which copies the data through a
 * 1024-byte buffer into an in-memory output. Errors are swallowed and shown only as a null result,
 * and the codec and the streams are always released afterwards.
 */
package com.weltara.sdk.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

public class ZLib {
	
	/**
	 * Returns null when compression fails; output from here is meant for uncompress below, which
	 * reads the same headerless format.
	 */
	public static byte[] compress(byte[] src)
    {
    	ByteArrayInputStream bisSrc = new ByteArrayInputStream(src);
        byte[] dest = compress(bisSrc);
        try {
        	bisSrc.close();
		} catch (Throwable e2) {
			// pass
		}
        return dest;
    }
    
    public static byte[] compress(ByteArrayInputStream bisSrc)
    {
    	byte[] dest = null;
    	
    	ByteArrayOutputStream bosDest = null;
    	DeflaterOutputStream output = null;
    	Deflater deflater = null;
    	
        try {
        	bosDest = new ByteArrayOutputStream();
        	// Highest compression level with nowrap true, which yields raw DEFLATE data without
        	// the zlib wrapper.
        	deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        	output = new DeflaterOutputStream(bosDest, deflater);
        	
            byte[] buffer = new byte[1024];
            int length = 0;
            // ByteArrayInputStream.read returns -1 at the end of the data, which ends the loop.
            while ((length = bisSrc.read(buffer, 0, buffer.length)) > 0) {
            	output.write(buffer, 0, length);
            }
            output.flush();
            try {
            	// Closing finishes the deflate stream and writes its final block; reading bosDest
            	// before this would return incomplete data.
            	output.close();
            	// Nulling marks the stream as closed so the cleanup below skips it; if close
            	// throws, the stream stays set, is closed again there, and whatever bytes were
            	// written are still returned.
            	output = null;
			} catch (Throwable e2) {
				// pass
			}
            
            dest = bosDest.toByteArray();
            
        } catch (Throwable e) {
        	// pass
        }
        
        if (output != null) 
        {
        	try {
        		output.close();
			} catch (Throwable e2) {
				// pass
			}
        }
        
        // A Deflater handed to the stream is not ended when the stream closes.
        if (deflater != null) 
        {
        	deflater.end();
        }
        
        if (bosDest != null) 
        {
        	try {
        		bosDest.close();
			} catch (Throwable e2) {
				// pass
			}
        }
        
        return dest;
    }
    
    /**
     * Returns null when decompression fails; the input has to be raw DEFLATE data such as compress
     * produces.
     */
    public static byte[] uncompress(byte[] src)
    {
    	ByteArrayInputStream bisSrc = new ByteArrayInputStream(src);
        byte[] dest = uncompress(bisSrc);
        try {
        	bisSrc.close();
		} catch (Throwable e2) {
			// pass
		}
        return dest;
    }
    
    public static byte[] uncompress(ByteArrayInputStream bisSrc)
    {
    	byte[] dest = null;
    	
    	ByteArrayOutputStream bosDest = null;
    	InflaterOutputStream output = null;
    	Inflater inflater = null;
    	
        try {
        	bosDest = new ByteArrayOutputStream();
        	// nowrap true means the Inflater expects no zlib header or checksum, matching
        	// compress.
        	inflater = new Inflater(true);
        	output = new InflaterOutputStream(bosDest, inflater);
        	
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = bisSrc.read(buffer, 0, buffer.length)) > 0) {
            	output.write(buffer, 0, length);
            }
            output.flush();
            try {
            	// Closing makes the stream finish inflating and flush its remaining output into
            	// bosDest before it is read below.
            	output.close();
            	output = null;
			} catch (Throwable e2) {
				// pass
			}
            
            dest = bosDest.toByteArray();
            
        } catch (Throwable e) {
        	// pass
        }
        
        if (output != null) 
        {
        	try {
        		output.close();
			} catch (Throwable e2) {
				// pass
			}
        }
        
        // An Inflater handed to the stream is not ended when the stream closes.
        if (inflater != null) 
        {
        	inflater.end();
        }
        
        if (bosDest != null) 
        {
        	try {
        		bosDest.close();
			} catch (Throwable e2) {
				// pass
			}
        }
        
        return dest;
    }

}
