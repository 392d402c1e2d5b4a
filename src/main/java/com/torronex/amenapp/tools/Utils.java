/*
 * Copies every byte from the input stream to the output stream in 1024-byte chunks until read
 * returns -1; any exception silently ends the copy, and neither stream is closed.
 */
package com.torronex.amenapp.tools;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            while(true)
            {
                int count=is.read(bytes, 0, buffer_size);
                if(count==-1) break;
                os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }
}
