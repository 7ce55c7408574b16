package com.talbero.framework.util.io;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/**
 * Loads resources by path.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * @param inPath a classpath path, or a path with a Spring resource prefix (file:, classpath:)
     * @return the resource, null if it does not exist
     */
    @Nullable
    public static Resource loadResource(@NotNull String inPath) {
        Resource resource = LOADER.getResource(inPath);
        return resource.exists() ? resource : null;
    }

    private static final DefaultResourceLoader LOADER = new DefaultResourceLoader(ResourceUtils.class.getClassLoader());
}
