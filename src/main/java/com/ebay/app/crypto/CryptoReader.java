package com.ebay.app.crypto;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Simple reader of the encrypted credentials file.
 *
 */
public class CryptoReader {
    
    /**
     * Reads the encrypted credentials file to get the username and password for a 
     * specific server key.
     *  
     * @param context The Android application context.
     * @param filename The name of the encrypted credentials file in the assets.
     * @param serverKey The server key to retrieve the username and password for.
     * @return A 2D array of all matching server keys where [x][0] is the username and [x][1] is the password.
     */
    public String[][] readCryptoFile(Context context, String filename, String serverKey) {
        // Stays null when no line matches or the file cannot be opened, so callers must check for
        // null rather than for an empty array.
        String[][] result = null;
        ArrayList<String[]> rawResult = null;

        AssetManager assetManager = context.getAssets();
        BufferedReader reader = null;
        InputStream input = null;
        InputStreamReader isr = null;
        
        try {
            input = assetManager.open(filename);
            isr = new InputStreamReader(input, Charset.forName("UTF-8"));
            reader = new BufferedReader(isr);
            
            CryptoTools crypto = new CryptoTools();
            String line = null;    
            
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Only lines with exactly three whitespace-separated tokens are used; blank lines
                // and lines with extra tokens are skipped silently.
                String[] parts = line.split("\\s+");
                if (parts.length == 3) {
                    String key = parts[0];
                    String user = parts[1];
                    String pwd = parts[2];
                    if (key.equals(serverKey)) {
                        byte[] decryptedDataUser = crypto.decrypt(user);
                        // The decrypted bytes are decoded with the platform default charset, not
                        // the UTF-8 used to read the file.
                        user = new String(decryptedDataUser);
                        user = user.trim();
                        byte[] decryptedDataPwd = crypto.decrypt(pwd);
                        pwd = new String(decryptedDataPwd);
                        pwd = pwd.trim();

                        if (rawResult == null) {
                            rawResult = new ArrayList<String[]>();                            
                        }
                        rawResult.add(new String[] {user, pwd});
                    }
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Crypto error.", e);            
        } finally {
            // Closing the wrapping reader also closes the asset stream beneath it.
            if (isr != null) {
                try {
                    isr.close();
                }
                catch (IOException e) {                }
            }
        }
                
        if (rawResult != null) {
            int[] dim = {rawResult.size(), 2};
            // With 3 matches this builds a String[3][2], and toArray fills its rows with the
            // stored pairs.
            result = rawResult.toArray((String[][])(Array.newInstance(String.class, dim)));
        }
        
        return result;
    }
}
