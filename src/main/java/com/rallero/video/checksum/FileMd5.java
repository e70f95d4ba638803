/*
 * Computes the lowercase hex MD5 of a file, either over the whole file or over roughly its first
 * 256 KiB. Both public entry points delegate to one reader that streams the file in 4 KiB reads
 * into a MessageDigest, then hex-encodes the 16-byte digest. A file that can't be opened, a
 * missing MD5 algorithm or a read error all make the result null.
 */
package com.rallero.video.checksum;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileMd5 {
    private static char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Writes two characters per byte, high nibble first. Masking before the shift keeps signed
     * bytes non-negative, so byte -1 (0xFF) gives index 15 twice and becomes "ff".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(HEX_DIGITS[(bytes[i] & 0xF0) >>> 4]);
            sb.append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static String getMd5(String file) {
        return getPartialMd5(file,-1);
    }
    
    public static String getPartialMd5(String file){
        return getPartialMd5(file,256 * 1024);
    }

    /**
     * @param file
     * @param limit  <0,no limit
     * @return the md5sum by hex values
     */
    private static String getPartialMd5(String file, long limit) {
        String retval = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024*4];
            int total = 0,n = 0;
            MessageDigest md5Digester = MessageDigest.getInstance("MD5");
            
            while ((n = in.read(buffer)) > 0) {
                total += n;
                // The limit applies to whole reads. With a 262144 limit and full 4096-byte reads,
                // read 64 brings the total to exactly 262144 and is still hashed, while read 65
                // reaches 266240 and ends the loop before update, so a read that crosses the limit
                // is left out entirely.
                if (limit >= 0 && total > limit) {
                    break;
                }
                md5Digester.update(buffer, 0, n);
            }
            
            System.out.println(String.valueOf(total));
           
            retval = toHex(md5Digester.digest());
        } catch (FileNotFoundException fnfe) {
            // return null
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException ioe) {
                }
        }
        return retval;
    }
}
