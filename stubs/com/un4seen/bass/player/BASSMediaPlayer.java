// Stand-in for the BASS native audio engine's player (com.un4seen.bass, not served by any registry
// here). It renders no sound: it connects to the stream over HTTP, reads and discards the audio,
// and reports what the server did (connection, ICY stream titles, end of stream, errors).
package com.un4seen.bass.player;

import android.content.Context;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class BASSMediaPlayer {

    private final BASSEventListener listener;
    /** Gains of the ten equalizer bands; nothing is rendered with them. */
    float[] eq = new float[10];
    private HttpURLConnection connection;
    /** Counts the calls to play and stop, so a connection that was stopped reports nothing. */
    private int session;

    public BASSMediaPlayer(Context context, BASSEventListener listener) {
        this.listener = listener;
    }

    /**
     * proxy is "host:port", or empty for a direct connection.
     */
    public void play(final String url, final String proxy) {
        stop();
        final int id;
        synchronized (this) {
            id = session;
        }
        listener.onStartConnecting();
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(id, url, proxy);
            }
        }).start();
    }

    public synchronized void stop() {
        session++;
        if (connection != null)
            connection.disconnect();
        connection = null;
    }

    public void release() {
        stop();
        listener.onReleased();
    }

    public void setEQParam(int band, float gain) {
        eq[band] = gain;
    }

    private synchronized boolean current(int id) {
        return id == session;
    }

    private void read(int id, String url, String proxy) {
        try {
            HttpURLConnection con;
            if (proxy == null || proxy.length() == 0) {
                con = (HttpURLConnection) new URL(url).openConnection();
            } else {
                int colon = proxy.lastIndexOf(':');
                con = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1)))));
            }
            con.setRequestProperty("Icy-MetaData", "1");
            con.setConnectTimeout(5000);
            synchronized (this) {
                if (id != session)
                    return;
                connection = con;
            }
            DataInputStream in = new DataInputStream(con.getInputStream());
            int metaInt = con.getHeaderFieldInt("icy-metaint", 0);
            if (!current(id))
                return;
            listener.onStartPlayback();
            byte[] audio = new byte[metaInt > 0 ? metaInt : 4096];
            while (current(id)) {
                if (metaInt == 0) {
                    if (in.read(audio) < 0)
                        break;
                    continue;
                }
                in.readFully(audio);
                byte[] meta = new byte[in.readUnsignedByte() * 16];
                in.readFully(meta);
                String text = new String(meta, "UTF-8");
                int start = text.indexOf("StreamTitle='");
                int end = text.indexOf("';", start + 13);
                if (start >= 0 && end >= 0 && current(id)) {
                    String title = text.substring(start + 13, end);
                    int dash = title.indexOf(" - ");
                    if (dash >= 0)
                        listener.onMetaInfo(title.substring(0, dash), title.substring(dash + 3));
                    else
                        listener.onMetaInfo(title, "");
                }
            }
            if (current(id))
                listener.onComplete();
        } catch (Exception e) {
            // readFully's EOFException is the end of a stream that sends metadata
            if (current(id)) {
                if (e instanceof EOFException)
                    listener.onComplete();
                else
                    listener.onError();
            }
        }
    }
}
