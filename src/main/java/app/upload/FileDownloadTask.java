package app.upload;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import io.flutter.plugin.common.MethodChannel;

/**
 * Downloads the path in args[0], below /upload/ on the file server, into saveDir under its last path
 * segment. The file server's base URL is the system property eltevia.fileServer.
 */
public class FileDownloadTask extends AsyncTask<String, String, String> {

    String saveDir;
    MethodChannel.Result result;

    public FileDownloadTask(String saveDir, MethodChannel.Result result) {
        this.saveDir = saveDir;
        this.result = result;
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        // s is null after a whole download, and the copy error when it failed.
        result.success(s == null);
    }

    @Override
    protected String doInBackground(String... args) {

        try {

            // Strips everything up to the last slash, so "a/b/c.jpg" becomes "c.jpg". A name
            // without a slash stays as it is.
            String name = args[0].replaceAll("^.*/", "");

            File file = new File(saveDir + File.separator + name);

            URL url = new URL(System.getProperty("eltevia.fileServer", "https://files.example") + "/upload/" + args[0]);

            InputStream is = null;
            OutputStream os = null;

            try {

                is = new BufferedInputStream(url.openStream());
                os = new FileOutputStream(file);

                byte[] byteArray = new byte[8192];

                int i;

                // Copies in 8 KiB chunks until read returns -1.
                while ((i = is.read(byteArray)) != -1) {
                    os.write(byteArray, 0, i);
                }

            }
            catch (IOException ex){
                // A copy error removes the partial file and is reported as a failure. The finally
                // still closes both streams, and an IOException from closing reaches the outer
                // handlers.
                ex.printStackTrace();
                if (os != null) file.delete();
                return ex.toString();
            }
            finally {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.flush();
                    os.close();
                }
            }



        } catch(FileNotFoundException ex) {
            Log.e("DDD", "CAUGHT EXCEPTION: " + ex.getMessage());
        }
        catch(IOException ex) {
            Log.e("DDD", "CAUGHT EXCEPTION: " + ex.getMessage());
        }
        finally {
            System.gc();
        }

        return null;
    }
}
