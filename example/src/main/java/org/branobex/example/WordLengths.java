package org.branobex.example;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;

import com.google.gson.Gson;

/**
 * Counts the characters of each argument after the first on Spark, and writes the counts as JSON
 * to the file that the first argument names.
 */
public class WordLengths {

    public static void main(String[] args) throws Exception {
        List<String> words = Arrays.asList(args).subList(1, args.length);
        try (JavaSparkContext sc = new JavaSparkContext(new SparkConf().setAppName("word-lengths"))) {
            List<Integer> lengths = sc.parallelize(words).map(String::length).collect();
            Map<String, Integer> result = new LinkedHashMap<>();
            for (int i = 0; i < words.size(); i++) {
                result.put(words.get(i), lengths.get(i));
            }
            try (Writer out = new OutputStreamWriter(new FileOutputStream(args[0]), StandardCharsets.UTF_8)) {
                out.write(new Gson().toJson(result));
            }
        }
    }
}
