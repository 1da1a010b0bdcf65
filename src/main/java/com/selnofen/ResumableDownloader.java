/*
 * Downloads one URL to a file on a background thread and can resume after an interruption. Data
 * first goes to "<fileName>.tmp", prefixed by a 256-byte header holding a marker, the temp file's
 * name and the expected total length. On a later start the header is read back. If the server
 * still reports that length, only the rest is requested with a Range header. Once every byte has
 * arrived, copyFile writes the body without the header under the final name and deletes the temp
 * file. A HEAD request supplies the length beforehand, and progress, completion and errors go to
 * an optional DownloadListener.
 */
package com.selnofen;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ResumableDownloader {
    /**
     * Codes passed to DownloadListener.onError, chosen by the type of exception that ended the
     * run.
     */
    public static final int ERROR_FILE_NOT_FOUND_EXCEPTION = 1;
    public static final int ERROR_IO_EXCEPTION = 2;
    public static final int ERROR_MALFORMED_URL_EXCEPTION = 3;
    // 临时文件头长度
    private static final int FILE_HEADER_LENGTH = 256;
    // 临时文件头标记
    private static final String FLAG = "Sample Downloader";
    /**
     * Application context, used for the app's private file streams when external storage is off.
     */
    private Context context;
    private String url;
    private String saveDir;
    private String fileName;
    /**
     * Set once the final file has been written; after that, start launches no new thread.
     */
    private volatile boolean finished;
    /**
     * Set by stop and checked by the download loop after each read. It is cleared only when start
     * launches a new thread.
     */
    private volatile boolean cancelled;
    private boolean needChmod = false;
    private DownloadListener downloadListener;
    /**
     * Non-null while a download thread runs. The thread clears it in its finally block, which is
     * what allows start to launch another.
     */
    private volatile DownloadThread downloadThread;
    /**
     * When off, streams come from Context.openFileInput and openFileOutput, which take only the
     * bare file name and address the private files directory. Existence and length checks still
     * use saveDir, so the two refer to the same file only when saveDir is that directory.
     */
    private boolean useExternalStorage;

    class DownloadThread extends Thread {
        @Override
        public void run() {
            // getContentLength returns -1 when the server reports no length or the HEAD request
            // fails. In that case the file is downloaded from scratch and whatever arrives is
            // accepted as the whole file.
            int fileLen = getContentLength(url);
            File tmpFile = new File(
                    saveDir + File.separatorChar + fileName + ".tmp");
            int tmpFileSize = 0;
            FileHeader tmpFileHeader = readFileHeader(tmpFile);
            if (tmpFileHeader != null) {
                // Bytes of body already stored: a temp file of 256 + 40,000 bytes gives 40,000.
                tmpFileSize = (int) tmpFile.length()
                        - FILE_HEADER_LENGTH;
                // A reported length that differs from the stored one abandons the old bytes. With
                // tmpFileSize 0 no Range is sent, and the server's 200 reply rewrites the temp
                // file.
                if (fileLen > 0 && fileLen != tmpFileHeader.length) {
                    // 如果当前长度比文件头中长度大、小都不正常
                    tmpFileHeader.length = fileLen;
                    tmpFileSize = 0;
                }
            }
            // 无法获取文件长度时，认为未下载该文件
            if (fileLen < 0) {
                tmpFileSize = 0;
            }
            InputStream httpInput = null;
            HttpURLConnection conn = null;
            OutputStream fileOut = null;
            OutputStream tmpFileOut = null;
            try {
                int rcvLen = 0; // 用于显示网络通信接收数据量
                // The request is skipped when the temp file already holds fileLen bytes. The run
                // then goes straight to the completion check with rcvLen 0.
                if (fileLen < 0 || tmpFileSize < fileLen) {
                    URL downUrl = new URL(url);
                    conn = (HttpURLConnection) downUrl.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty(
                            "Accept",
                            "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                    conn.setRequestProperty("Referer", url);
                    conn.setRequestProperty("Charset", "UTF-8");
                    // Example: 40,000 bytes stored of 1,000,000 sends "bytes=40000-1000000".
                    if (tmpFileSize > 0 && fileLen > 0) {
                        conn.setRequestProperty("Range", "bytes=" + tmpFileSize
                                + "-" + fileLen);
                    }
                    conn.setRequestProperty(
                            "User-Agent",
                            "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    // Any other status writes nothing. With a known length, the size check below
                    // then deletes the temp file and reports an I/O error.
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        File filePath = new File(saveDir);
                        if (!filePath.exists()) {
                            if (!filePath.mkdirs()) {
                                throw new IOException("can not create diretory "
                                        + saveDir);
                            }
                        }
                        boolean append = false;
                        // A 200 means the whole file is coming, so the temp file is overwritten
                        // and the stored count restarts at 0. Only a 206 appends.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            append = false;
                            tmpFileSize = 0;
                        } else {
                            append = true;
                        }
                        // 返回200则从头下载；返回206则续传
                        httpInput = new BufferedInputStream(
                                conn.getInputStream());
                        if (useExternalStorage) {
                            tmpFileOut = new BufferedOutputStream(
                                    new FileOutputStream(tmpFile, append));
                        } else {
                            // MODE_PRIVATE alone truncates the file; adding MODE_APPEND continues
                            // after its existing bytes, header included.
                            if (!append) {
                                tmpFileOut = new BufferedOutputStream(context
                                        .openFileOutput(tmpFile.getName(),
                                                Context.MODE_PRIVATE));
                            } else {
                                tmpFileOut = new BufferedOutputStream(context
                                        .openFileOutput(tmpFile.getName(),
                                                Context.MODE_PRIVATE
                                                        | Context.MODE_APPEND));
                            }
                        }
                        // A new header is written whenever the file starts over, so the 256 header
                        // bytes always precede the body that copyFile later skips.
                        if (tmpFileHeader == null || !append) {
                            // 表明重新下载tmp文件，需要存储头，标识文件是新下载
                            tmpFileHeader = new FileHeader();
                            tmpFileHeader.fileName = tmpFile.getName();
                            tmpFileHeader.length = fileLen;
                            if (!writeFileHeader(tmpFileOut, tmpFileHeader)) {
                                throw new IOException(
                                        "write tmp file header failed.");
                            }
                        }
                        byte[] buf = new byte[16384];
                        int size = 0;
                        int lenStep = -1;
                        // lenStep is about 1% of the file, and progress is reported once more than
                        // that has accumulated since the last report. For 1,000,000 bytes the step
                        // is 10,000, so every full 16,384-byte read reports. With an unknown
                        // length every read reports, with a total of -1.
                        if (fileLen > 0)
                            lenStep = fileLen / 100;
                        int notifyLen = 0;
                        // The loop ends at end of stream, or when finished or cancelled is seen
                        // after a read; the chunk just read is then not written. Everything
                        // written so far stays in the temp file for a later resume.
                        while ((size = httpInput.read(buf)) > 0 && !finished
                                && !cancelled) {
                            tmpFileOut.write(buf, 0, size);
                            rcvLen += size;
                            boolean notify = true;
                            if (fileLen > 0) {
                                notifyLen += size;
                                notify = false;
                                if (notifyLen > lenStep) {
                                    notify = true;
                                    notifyLen = 0;
                                }
                            }
                            if (notify && downloadListener != null) {
                                // The count includes bytes resumed from the temp file, not only
                                // those received in this run.
                                downloadListener.onProgress(tmpFileSize + rcvLen,
                                        fileLen, url);
                            }
                        }
                        tmpFileOut.flush();
                    }
                }
                // A cancelled run returns without completing. The finally block still closes the
                // streams and clears downloadThread.
                if (cancelled || finished) {
                    return;
                }
                // 不需要或者已经下载完成，重命名
                if (fileLen < 0 || fileLen == (tmpFileSize + rcvLen)) {
                    File file = new File(
                            saveDir + File.separatorChar + fileName);
                    if (copyFile(tmpFile, file)) {
                        if (!tmpFile.delete()) {
                            Log.w("SampleDownloader", "delete tmp file failed.");
                        }
                        finished = true;
                        if (downloadListener != null) {
                            downloadListener.onFinish(tmpFileSize + rcvLen, url, saveDir, fileName);
                        }
                    } else {
                        throw new IOException("rename file " + tmpFile.getName()
                                + " to " + fileName + " failed.");
                    }
                } else {
                    // A mismatch discards the temp file, so the next start downloads from zero.
                    tmpFile.delete();
                    throw new IOException(
                            "data size mismatch , delete the tmp file than restart downloading.");
                }
            } catch (MalformedURLException e) {
                if (downloadListener != null) {
                    downloadListener.onError(ERROR_MALFORMED_URL_EXCEPTION,
                            e.getMessage(), url);
                }
                return;
            } catch (FileNotFoundException e) {
                if (downloadListener != null) {
                    downloadListener.onError(ERROR_FILE_NOT_FOUND_EXCEPTION,
                            e.getMessage(), url);
                }
                return;
            } catch (IOException e) {
                if (downloadListener != null) {
                    downloadListener.onError(ERROR_IO_EXCEPTION, e.getMessage(),
                            url);
                }
                return;
            } finally {
                if (conn != null)
                    conn.disconnect();
                if (fileOut != null) {
                    try {
                        fileOut.flush();
                        fileOut.close();
                    } catch (IOException e) {
                    }
                }
                if (tmpFileOut != null) {
                    try {
                        tmpFileOut.flush();
                        tmpFileOut.close();
                    } catch (IOException e) {
                    }
                }
                if (httpInput != null) {
                    try {
                        httpInput.close();
                    } catch (IOException e) {
                    }
                }
                // Clearing the reference lets a later start create a new thread, however this run
                // ended.
                downloadThread = null;
            }
        }
    }

    /**
     * 下载监听器接口
     */
    public interface DownloadListener {
        /**
         * 下载开始事件
         * @param fileName
         * @param downloadUrl
         */
        public void onStart(String downloadUrl, String fileName);

        /**
         * 下载完成事件
         * @param fileSize
         * @param downloadUrl
         * @param fileName
         * @param dir
         */
        public void onFinish(int fileSize,String downloadUrl, String dir, String fileName);

        /**
         * 下载错误事件
         * @param errorCode
         * @param message
         * @param downloadUrl
         */
        public void onError(int errorCode, String message, String downloadUrl);

        /**
         * 下载进度事件
         * @param downloadedFileSize
         * @param totalFileSize
         * @param downloadUrl
         */
        public void onProgress(int downloadedFileSize, int totalFileSize, String downloadUrl);
    }

    public ResumableDownloader(String downloadUrl, String dir, String fileName, Context context) {
        this(downloadUrl, dir, fileName, null, context);
    }

    /**
     * The listener may be null. A trailing separator is removed from dir because paths are later
     * built as saveDir + separator + name.
     */
    public ResumableDownloader(String downloadUrl, String dir, String fileName, DownloadListener downloadListener, Context context) {
        this.context = context.getApplicationContext();
        this.url = downloadUrl;
        if (dir.endsWith(File.separator)) {
            this.saveDir = dir.substring(0, dir.length() - 1);
        } else {
            this.saveDir = dir;
        }

        this.fileName = fileName;
        this.downloadListener = downloadListener;
        // An empty name is taken from the last URL segment with '?', '&' and '=' replaced:
        // ".../get?id=3&v=1" becomes "get_id_3_v_1".
        if (this.fileName == null || "".equals(this.fileName)) {
            this.fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1)
                    .replace('?', '_').replace('&', '_').replace('=', '_');
        }
        this.cancelled = false;
        this.finished = false;
    }

    public void setExternalStorage(boolean useExternal) {
        this.useExternalStorage = useExternal;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * onStart fires on every call, even when no thread is launched because the download already
     * finished or a thread is still running.
     */
    public void start() {
        if (downloadListener != null) {
            downloadListener.onStart(url, fileName);
        }
        if (!finished && downloadThread == null) {
            cancelled = false;
            downloadThread = new DownloadThread();
            downloadThread.start();
        }
    }

    /**
     * Only sets the flag. The thread notices it after its current read returns, and the temp file
     * with its header stays on disk for resuming.
     */
    public void stop() {
        cancelled = true;
    }

    /**
     * Sends a HEAD request with the same headers as the download and reads Content-Length only for
     * status 200 or 206. An absent or unparsable header, any other status, or any exception yields
     * -1.
     */
    private static int getContentLength(String url) {
        int contentLength = -1;
        int responseCode = -1;
        HttpURLConnection conn = null;
        try {
            URL urlConnect = new URL(url);
            conn = (HttpURLConnection) urlConnect.openConnection();
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty(
                    "Accept",
                    "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
            conn.setRequestProperty("Referer", url);
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.connect();
            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                contentLength = conn.getHeaderFieldInt("Content-Length", -1);
            }
        } catch (MalformedURLException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return contentLength;
    }

    /**
     * Returns null, meaning no usable partial download, unless the file holds at least 256 bytes,
     * starts with FLAG, and names itself. Open and read failures also give null.
     */
    private FileHeader readFileHeader(File file) {
        FileHeader header = null;
        if (file.isFile() && file.exists()) {
            byte[] head = new byte[FILE_HEADER_LENGTH];
            try {
                InputStream in = null;
                if (useExternalStorage) {
                    in = new BufferedInputStream(new FileInputStream(file));
                } else {
                    in = new BufferedInputStream(
                            context.openFileInput(file.getName()));
                }
                int size = 0;
                int byteRead = 0;
                // Reads one byte at a time until 256 bytes are collected or the stream ends early.
                while (true) {
                    byteRead = in.read();
                    if (byteRead < 0)
                        break;
                    head[size++] = (byte) byteRead;
                    if (size == head.length)
                        break;
                }
                in.close();
                if (size == head.length) {
                    // 文件头长度正确
                    boolean ok = true;
                    // FLAG is plain ASCII, so each character equals its single encoded byte.
                    for (int i = 0; i < FLAG.length(); i++) {
                        if (head[i] != FLAG.charAt(i)) {
                            ok = false;
                        }
                    }
                    if (ok) {
                        // 文件头标记正确
                        int fileNameLen = head[FLAG.length()] & 0xFF;
                        // The name must fit before the padding and the length, so it must be under
                        // 256 - 17 - 1 - 4 = 234 bytes, matching writeFileHeader.
                        if (fileNameLen < FILE_HEADER_LENGTH
                                - FLAG.length() - 1 - 4) {
                            String fileName = new String(head,
                                    FLAG.length() + 1, fileNameLen);
                            // The stored name must equal this temp file's own name, for example
                            // "app.apk.tmp".
                            if (fileName.equals(file.getName())) {
                                // 文件名称一致性验证
                                header = new FileHeader();
                                header.fileName = fileName;
                                header.length = 0;
                                // Reassembles the big-endian length: bytes 00 0F 42 40 give
                                // 1,000,000.
                                header.length |= (head[FILE_HEADER_LENGTH - 4] & 0xFF);
                                header.length <<= 8;
                                header.length |= (head[FILE_HEADER_LENGTH - 3] & 0xFF);
                                header.length <<= 8;
                                header.length |= (head[FILE_HEADER_LENGTH - 2] & 0xFF);
                                header.length <<= 8;
                                header.length |= (head[FILE_HEADER_LENGTH - 1] & 0xFF);
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        return header;
    }

    /**
     * Writes the layout readFileHeader expects. It returns false without writing when the name's
     * encoded bytes reach 234 or more, and the caller then aborts with an IOException.
     */
    private boolean writeFileHeader(OutputStream out, FileHeader header) {
        boolean result = true;
        try {
            if (header.fileName.getBytes().length < FILE_HEADER_LENGTH
                    - FLAG.length() - 1 - 4) {
                out.write(FLAG.getBytes());
                out.write(header.fileName.getBytes().length);
                out.write(header.fileName.getBytes());
                int index = FLAG.length() + 1
                        + header.fileName.getBytes().length;
                // Pads with spaces up to offset 252, so the length always lands in the last four
                // bytes whatever the name length.
                while (index++ < FILE_HEADER_LENGTH - 4) {
                    out.write(' ');
                }
                // Most significant byte first; OutputStream.write(int) keeps only the low 8 bits
                // of each value.
                out.write((header.length >> 24) & 0xFF);
                out.write((header.length >> 16) & 0xFF);
                out.write((header.length >> 8) & 0xFF);
                out.write((header.length >> 0) & 0xFF);
            } else {
                result = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Rewrites dest from scratch and returns false on any open, read or write failure. Errors
     * while closing are ignored.
     */
    private boolean copyFile(File src, File dest) {
        if (dest.exists()) {
            dest.delete();
        }
        boolean bOK = true;
        int n = 0;
        OutputStream out = null;
        InputStream in = null;
        try {
            if (useExternalStorage) {
                out = new BufferedOutputStream(new FileOutputStream(dest));
                in = new BufferedInputStream(new FileInputStream(src));
            } else {
                out = new BufferedOutputStream(context.openFileOutput(
                        dest.getName(), Context.MODE_PRIVATE));
                in = new BufferedInputStream(
                        context.openFileInput(src.getName()));
            }
            byte[] buf = new byte[16384];
            int len;
            // 跳过文件头
            while ((n++) < FILE_HEADER_LENGTH) {
                if (in.read() == -1)
                    break;
            }
            n = 0;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                n = n + len;
            }
        } catch (FileNotFoundException e) {
            bOK = false;
        } catch (IOException e) {
            bOK = false;
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // The chmod command is started without waiting for it, and its outcome does not change the
        // returned value.
        if (needChmod) {
            String command = "chmod 755 " + dest.getAbsolutePath();
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bOK;
    }
    /**
     * length is the total size reported when the temp file was started; fileName is the temp
     * file's own name, used to validate the header on resume.
     */
    static class FileHeader {
        int length;
        String fileName;
    }
}
