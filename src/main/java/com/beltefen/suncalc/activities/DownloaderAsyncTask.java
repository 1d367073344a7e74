/*
 * Downloads theme files in the background and reports to the Gui. doInBackground first reads a
 * list of file names, one per line, from a fixed index address. It then downloads each listed name
 * that passes isRelativeInside and is not yet on external storage. The result is -1 on failure,
 * otherwise 10 plus 10 per downloaded file. Progress and the final result are shown on the UI
 * thread through the Gui's dialog and toasts. The message is handed over in a shared field.
 */
package com.beltefen.suncalc.activities;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class DownloaderAsyncTask extends AsyncTask<String, Integer, Long> {

	private Gui gui;
	
	private String loadDialogMssg;
	
	public DownloaderAsyncTask(Gui gui) {
		this.gui=gui;
	}

    protected Long doInBackground(String... params) {
    	List<String> themes=new ArrayList<String>(); 
    	BufferedReader in = null;
		// Any failure while reading the list returns -1 before any file is fetched, and the wait
		// dialog is not stopped here.
		try {
			URL url = new URL("http://www.themes-host.example/ptcalc_themes.php");
			URLConnection ucon = url.openConnection();
			ucon.connect();
			InputStream is = ucon.getInputStream();
			in = new BufferedReader(new InputStreamReader(is));

			String tmp;
			while ((tmp = in.readLine()) != null) {
				themes.add(tmp);
			}

		} catch (Exception e) {
			Log.e(DownloaderAsyncTask.class.getName(), "Error",e);
			return -1l;
		}finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		
		gui.stopWaitDialog();
		
		// The result starts at 10, so a run that downloads nothing still reports success; three
		// new files give 40.
		long res=10l;
		for (int i=0;i<themes.size();i++) {
			loadDialogMssg="Downloading contents...";
			// Progress counts list entries, not bytes, and is published before each file is
			// fetched; entry 2 of 4 gives 50.
			publishProgress((int)(((float)(i+1)/(float)themes.size())*100));
			String theme=themes.get(i);
			Log.d(DownloaderAsyncTask.class.getName(), "Theme to download: "+theme);
			// Rejected names are skipped silently, neither counted nor treated as failures.
			if (!isRelativeInside(theme)) {
				continue;
			}
			
			File f=Gui.getExternalFilesDir("ptcalc",theme);
			if (f==null || !f.exists()) {
				try {
					downloadFile("ptcalc","ptcalc",theme);
					res+=10;
				} catch (Exception e) {
					// No empty or partial file may stay, or the next download would skip it.
					f.delete();
					// The first failed file ends the whole run, and later files are not tried.
					return -1l;
				}
			}

		}
		return res;
    }

    /**
     * Builds the remote address from remotPath and the name, and creates the local file before
     * connecting. The whole body is read into memory one byte at a time and then written in a
     * single call.
     */
    private File downloadFile(String remotPath, String path,String fileName) throws IOException {
       	if (!isRelativeInside(fileName)) {
       		throw new IOException("Invalid file name: " + fileName);
       	}
       	URL url = new URL("http://www.themes-host.example/" + remotPath+"/"+fileName);

	    File file = Gui.getExternalFilesDir(path,fileName);

	    //create a new file, specifying the path, and the filename
        file.createNewFile();
        
	    URLConnection ucon = url.openConnection();
	    ucon.connect();

	    //this will be used in reading the data from the internet
	    InputStream is = ucon.getInputStream();
	    BufferedInputStream bis = new BufferedInputStream(is);

	    ByteArrayBuffer baf = new ByteArrayBuffer(50);

	    int current = 0;
	    try {
	        while ((current = bis.read()) != -1) {
	            baf.append((byte) current);
	        }
	    } finally {
	        bis.close();
	    }
	    
	    //write the buffered contents to the file
	    FileOutputStream fos = new FileOutputStream(file);
	    try {
	        fos.write(baf.toByteArray());
	    } finally {
	        fos.close();
	    }
	    
	    return file;
    }
    
    
    /**
     * Accepts only relative names that stay below their base. It rejects null, absolute paths, a
     * leading slash or backslash, and any segment exactly ".." split on either separator. For
     * example, "a/../b" fails while "a..b" passes.
     */
    private static boolean isRelativeInside(String name) {
    	if (name == null || new File(name).isAbsolute() || name.startsWith("/") || name.startsWith("\\")) {
    		return false;
    	}
    	for (String part : name.split("[/\\\\]")) {
    		if (part.equals("..")) {
    			return false;
    		}
    	}
    	return true;
    }

    protected void onProgressUpdate(Integer... progress) {
    	super.onProgressUpdate(progress);
    	gui.loadDialog(loadDialogMssg,progress[0]);
    }
    
    /**
     * The dialog is set to 100 whatever the outcome. Themes are refreshed only when the result is
     * not -1.
     */
    protected void onPostExecute(Long result) {
    	super.onPostExecute(result);
    	gui.loadDialog(loadDialogMssg,100);
    	if (result==-1) {
    		gui.showInfoToast("Error while downloading the content... Please try again.");
    	}
    	else  {
    		gui.showInfoToast("Download completed");
    		gui.updateThemes();
    	};

    }
}
