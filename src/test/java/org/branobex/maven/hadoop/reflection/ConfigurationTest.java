/*
 * Drives Configuration.initializeConfiguration through the branobex.maven.hdfs system properties
 * and reads back the Hadoop keys it sets. clear() removes those properties after each test so none
 * carry into the next.
 */
package org.branobex.maven.hadoop.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.branobex.maven.DynamicUrlClassLoader;
import org.branobex.maven.RecordingLog;
import org.junit.After;
import org.junit.Test;

public class ConfigurationTest {

    private static Configuration initialize() throws Exception {
        // Points hadoop.conf.path at a folder the test never creates, then installs a loader whose
        // parent is the test's class loader as the context loader before initialization.
        System.setProperty("hadoop.conf.path", "target/no-hadoop-conf");
        DynamicUrlClassLoader loader = new DynamicUrlClassLoader(new URL[0], ConfigurationTest.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        return Configuration.initializeConfiguration(new RecordingLog(), loader);
    }

    @After
    public void clear() {
        for (String name : new String[] { "branobex.maven.hdfs.namenodes", "branobex.maven.hdfs.replication",
                "branobex.maven.hdfs.webhdfs" }) {
            System.clearProperty(name);
        }
    }

    @Test
    public void namenodeListBecomesAnHaNameserviceInItsOrder() throws Exception {
        System.setProperty("branobex.maven.hdfs.namenodes", "nn1,nn2:8021");

        Configuration conf = initialize();

        assertEquals("nameservice1", conf.get("dfs.nameservices"));
        // Namenodes are numbered from zero in list order. nn1 has no port and is expected to get
        // 8020, nn2 keeps 8021, and replication is expected to be 3 when it is not given.
        assertEquals("namenode0,namenode1", conf.get("dfs.ha.namenodes.nameservice1"));
        assertEquals("nn1:8020", conf.get("dfs.namenode.rpc-address.nameservice1.namenode0"));
        assertEquals("nn2:8021", conf.get("dfs.namenode.rpc-address.nameservice1.namenode1"));
        assertEquals("org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider",
                conf.get("dfs.client.failover.proxy.provider.nameservice1"));
        assertEquals("3", conf.get("dfs.replication"));
        assertEquals("hdfs://nameservice1", conf.get("fs.defaultFS"));
    }

    @Test
    public void replicationIsSetAndAWebHdfsUrlWinsOverTheNamenodes() throws Exception {
        System.setProperty("branobex.maven.hdfs.namenodes", "nn1");
        System.setProperty("branobex.maven.hdfs.replication", "1");
        assertEquals("1", initialize().get("dfs.replication"));

        System.setProperty("branobex.maven.hdfs.webhdfs", "http://nn1:50070");
        Configuration conf = initialize();

        assertEquals("http://nn1:50070", conf.get("branobex.maven.oozie.webhdfs"));
        assertNull(conf.get("dfs.nameservices"));
        assertEquals("file:///", conf.get("fs.defaultFS"));
    }
}
