package com.velledex.common.config;

import com.velledex.core.FileMerger;

import org.apache.commons.io.IOUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Merges YAML files: each later file is laid over the ones before it. Maps are merged key by key,
 * at every depth; any other value (a list, a scalar) of a later file replaces the earlier one.
 */
public class YmlMerger implements FileMerger {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * A relative merged path is taken in the temporary directory.
     */
    @Override
    public File mergeToFile(String mergedFilePath, String[] rawFilePaths) throws IOException {
        // A LinkedHashMap keeps keys in first-seen order, so the output lists keys in the order
        // the files first introduce them.
        Map<String, Object> merged = new LinkedHashMap<String, Object>();
        Yaml yaml = new Yaml();
        for (String path : rawFilePaths) {
            InputStream in = new FileInputStream(path);
            try {
                Object doc = yaml.load(in);
                // An empty file loads as null and is skipped. A top-level list or scalar is
                // refused.
                if (doc instanceof Map) {
                    // Keys are taken as strings without a check.
                    mergeInto(merged, (Map<String, Object>) doc);
                } else if (doc != null) {
                    throw new IOException("Not a YAML map: " + path);
                }
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        File mergedFile = new File(mergedFilePath);
        // A relative path is resolved under java.io.tmpdir, not the working directory.
        if (!mergedFile.isAbsolute()) {
            mergedFile = new File(System.getProperty("java.io.tmpdir"), mergedFilePath);
        }
        DumperOptions options = new DumperOptions();
        // Block style writes nested maps as indented lines rather than inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Always written as UTF-8, whatever the platform's default charset is.
        Writer out = new OutputStreamWriter(new FileOutputStream(mergedFile), UTF8);
        try {
            new Yaml(options).dump(merged, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return mergedFile;
    }

    private static void mergeInto(Map<String, Object> base, Map<String, Object> overlay) {
        for (Map.Entry<String, Object> entry : overlay.entrySet()) {
            Object existing = base.get(entry.getKey());
            Object value = entry.getValue();
            if (existing instanceof Map && value instanceof Map) {
                // The earlier map is copied before merging, so the map loaded from an earlier file
                // is left unchanged. For example, a: {x: 1, y: 2} then a: {y: 3} gives a: {x: 1,
                // y: 3}.
                Map<String, Object> copy = new LinkedHashMap<String, Object>((Map<String, Object>) existing);
                mergeInto(copy, (Map<String, Object>) value);
                base.put(entry.getKey(), copy);
            } else {
                // Lists are replaced whole, not joined: [1, 2] then [3] gives [3]. A later null
                // also replaces the earlier value.
                base.put(entry.getKey(), value);
            }
        }
    }
}
