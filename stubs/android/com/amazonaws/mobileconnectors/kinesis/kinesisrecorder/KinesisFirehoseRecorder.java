// Stand-in for aws-android-sdk-kinesis's Firehose recorder (not the real library), for the app to run
// here: the registry does not serve that library. Records are kept on disk in the given directory
// until submitAllRecords sends them to the stand-in server's analytics endpoint,
// POST {btv.aws_endpoint}/analytics/records with {"stream": ..., "records": [...]}, one call per
// stream; accepted records are deleted, the others stay for the next submit. Without btv.aws_endpoint
// the records stay on disk and nothing is sent. Like the real recorder it asks the credentials
// provider for credentials before sending, and reports failures as AmazonClientException.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Base64;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KinesisFirehoseRecorder {
    private final File file;
    private final AWSCredentialsProvider credentialsProvider;

    /**
     * This stub ignores the region. The library recorder sends to Firehose in that region.
     */
    public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        if (directory == null || credentialsProvider == null) throw new IllegalArgumentException("directory and credentialsProvider can't be null");
        this.file = new File(new File(directory, "KinesisFirehoseRecorder"), "records");
        this.credentialsProvider = credentialsProvider;
    }

    public void saveRecord(String data, String streamName) {
        saveRecord(data.getBytes(StandardCharsets.UTF_8), streamName);
    }

    /** One line per record: the stream name, a tab, the data in base64. */
    public synchronized void saveRecord(byte[] data, String streamName) {
        String line = streamName + "\t" + Base64.encodeToString(data, Base64.NO_WRAP) + "\n";
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new AmazonClientException("Error saving record", e);
        }
    }

    public synchronized void submitAllRecords() {
        String endpoint = System.getProperty("btv.aws_endpoint");
        if (endpoint == null || !file.exists()) return;
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AmazonClientException("Error reading records", e);
        }
        Map<String, List<String>> byStream = new LinkedHashMap<>();
        for (String line : lines) {
            int tab = line.indexOf('\t');
            if (tab < 0) continue;
            byStream.computeIfAbsent(line.substring(0, tab), s -> new ArrayList<>()).add(line);
        }
        if (byStream.isEmpty()) return;
        // The credentials are fetched but sign nothing here. The library signs its requests with
        // them.
        credentialsProvider.getCredentials();
        List<String> kept = new ArrayList<>();
        RuntimeException failure = null;
        for (Map.Entry<String, List<String>> stream : byStream.entrySet()) {
            try {
                post(endpoint.replaceAll("/+$", "") + "/analytics/records", stream.getKey(), stream.getValue());
            } catch (IOException | JSONException | RuntimeException e) {
                kept.addAll(stream.getValue());
                if (failure == null) failure = new AmazonClientException("Error submitting records", e);
            }
        }
        try {
            StringBuilder rest = new StringBuilder();
            for (String line : kept) rest.append(line).append('\n');
            Files.write(file.toPath(), rest.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AmazonClientException("Error deleting submitted records", e);
        }
        if (failure != null) throw failure;
    }

    private static void post(String url, String stream, List<String> lines) throws IOException, JSONException {
        JSONArray records = new JSONArray();
        for (String line : lines) {
            records.put(new String(Base64.decode(line.substring(line.indexOf('\t') + 1), Base64.NO_WRAP), StandardCharsets.UTF_8));
        }
        byte[] body = new JSONObject().put("stream", stream).put("records", records).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code + " from " + url);
        } finally {
            connection.disconnect();
        }
    }
}
