package org.branobex.maven;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactResolutionRequest;
import org.apache.maven.artifact.resolver.ArtifactResolutionResult;
import org.apache.maven.artifact.resolver.filter.ScopeArtifactFilter;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.repository.RepositorySystem;

/**
 * The class loader through which every wrapper reaches Hadoop, Oozie and Spark: it holds the
 * jars of the artifacts a goal lists in its dependencies, and the configuration directories that
 * are added to it later, so that site files are found by name.
 */
public class DynamicUrlClassLoader extends URLClassLoader {

    public DynamicUrlClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    /**
     * Resolves each listed artifact with its runtime dependencies. Where two trees hold one library
     * at different versions the highest is kept, so hadoop-client's hadoop-auth wins over the older
     * one that oozie-client brings, whatever the order of the list. The loader becomes the thread's
     * context class loader.
     */
    public static DynamicUrlClassLoader initializeHadoopClassLoader(Log logger, RepositorySystem repositorySystem,
            ArtifactRepository localRepository, List<ArtifactRepository> remoteRepositories,
            DependencyInfo[] dependencies) throws MojoExecutionException {
        List<Artifact> listed = new ArrayList<>();
        if (dependencies != null) {
            for (DependencyInfo dependency : dependencies) {
                Artifact artifact = repositorySystem.createArtifact(dependency.getGroupId(),
                        dependency.getArtifactId(), dependency.getVersion(), Artifact.SCOPE_RUNTIME, "jar");
                listed.add(artifact);
            }
        }

        Map<String, Artifact> chosen = new LinkedHashMap<>();
        for (Artifact artifact : listed) {
            ArtifactResolutionRequest request = new ArtifactResolutionRequest().setArtifact(artifact)
                    .setResolveRoot(true).setResolveTransitively(true)
                    .setCollectionFilter(new ScopeArtifactFilter(Artifact.SCOPE_RUNTIME))
                    .setLocalRepository(localRepository).setRemoteRepositories(remoteRepositories);
            ArtifactResolutionResult result = repositorySystem.resolve(request);
            if (!result.isSuccess()) {
                Exception cause = result.hasExceptions() ? result.getExceptions().get(0) : null;
                throw new MojoExecutionException("unable to resolve the dependency " + artifact, cause);
            }
            for (Artifact resolved : result.getArtifacts()) {
                Artifact before = chosen.get(resolved.getDependencyConflictId());
                if (before == null || new DefaultArtifactVersion(resolved.getVersion())
                        .compareTo(new DefaultArtifactVersion(before.getVersion())) > 0) {
                    chosen.put(resolved.getDependencyConflictId(), resolved);
                }
            }
        }

        List<URL> urls = new ArrayList<>();
        for (Artifact artifact : chosen.values()) {
            logger.debug("hadoop class loader: " + artifact.getFile());
            try {
                urls.add(artifact.getFile().toURI().toURL());
            } catch (MalformedURLException e) {
                throw new MojoExecutionException("can't get url from " + artifact.getFile(), e);
            }
        }

        DynamicUrlClassLoader loader = new DynamicUrlClassLoader(urls.toArray(new URL[0]),
                ClassLoader.getSystemClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        return loader;
    }
}
