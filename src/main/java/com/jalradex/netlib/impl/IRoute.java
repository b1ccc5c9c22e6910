/*
 * Keeps the route files in filesDir current with the server. The constructor prepares a
 * "routetable" request, and the request goes out only when run is executed. doneSuccess compares
 * the server's "md5" with the one saved under "key.routemd5". A mismatch starts a thread that
 * downloads the zip at "address", unpacks it and then saves the new md5. Failures and network
 * errors are ignored.
 */
package com.jalradex.netlib.impl;

import com.jalradex.netlib.AccelInit;
import com.jalradex.netlib.utils.ILog;
import com.jalradex.netlib.utils.SPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class IRoute extends SuperModule {
    private final int threadNum = 3;
    private Object successLock;
    private Object failedLock;
    private Object neterrorLock;
    private boolean isFailedReturn;
    private boolean threadRunResult = false;

    public IRoute() {
        super.post("routetable");
    }

    @Override
    public void doneSuccess(String result) {
        ILog.e("IRoute   :   ", result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            String localMD5String = SPUtil.getString("key.routemd5");
            final String serverMD5String = jsonObject.getString("md5");
            // Equal hashes mean the saved files already match the server, so nothing is
            // downloaded.
            if (!localMD5String.equals(serverMD5String)) {
                final String routeUrl = jsonObject.getString("address");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ILog.e("serverMD5", serverMD5String);
                        ILog.e("routeUrl", routeUrl);
                        downloadRoute(routeUrl, serverMD5String);
                    }
                }).start();
            }

        } catch (Exception e) {

        }
    }

    private void downloadRoute(String routeUrl, String serverMD5) {
        byte[] buf = new byte[1024];
        try {
            URL url = new URL(routeUrl);
            URLConnection conn = url.openConnection();
            ZipInputStream zin = new ZipInputStream(conn.getInputStream());

            // Only the route folder is created here. Entries are written at filesDir plus their
            // own name, and no other parent folders are made.
            File path = new File(AccelInit.getContext().getFilesDir() + "/route");
            if (!path.exists()) {
                path.mkdir();
            }

            ZipEntry entry;
            while (null != (entry = zin.getNextEntry())) {
                if (!entry.isDirectory()) {

                    File filesDir = AccelInit.getContext().getFilesDir();
                    File unzipFile = new File(filesDir + "/" + entry.getName());
                    // Entries whose canonical path falls outside filesDir, such as "../x", are
                    // skipped, and the loop moves on to the next entry.
                    if (isInsideDir(filesDir, unzipFile)) {
                        unzipFile.createNewFile();
                        FileOutputStream out = new FileOutputStream(unzipFile);
                        try {
                            int readBytes;
                            // Each read returns bytes of the current entry only, and the loop
                            // stops at that entry's end.
                            while ((readBytes = zin.read(buf)) > 0) {
                                out.write(buf, 0, readBytes);
                            }
                        } finally {
                            out.close();
                        }
                    }
                }
                zin.closeEntry();
            }
            zin.close();
            // Saved only after every entry is written; an IOException anywhere skips this, so the
            // old hash stays and the next successful check downloads again.
            SPUtil.putString("key.routemd5", serverMD5);
        } catch (IOException e) {
            e.printStackTrace();
            ILog.e("IRoute", "IRoutedownload" + e.getMessage());
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The appended separator keeps a sibling folder such as "files2" from passing as inside
        // "files".
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void doneFailed(String errmsg) {

    }

    @Override
    public void networkError() {

    }
}
