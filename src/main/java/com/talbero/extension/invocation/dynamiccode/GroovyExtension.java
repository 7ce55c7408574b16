package com.talbero.extension.invocation.dynamiccode;

import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.internationalization.PropertyKey;

import groovy.lang.GroovyClassLoader;

import org.apache.log4j.Logger;
import org.codehaus.groovy.control.CompilationFailedException;
import org.jetbrains.annotations.NotNull;

/**
 * A code extension written in Groovy: its source is compiled once, when this object is made, by a
 * GroovyClassLoader whose parent is the module's class loader, so the extension's class may extend
 * or use the module's classes.
 */
public class GroovyExtension implements IExtension {

    /**
     * Compiles the source.
     *
     * @param inName   the extension name; the source is compiled as the file "name.groovy"
     * @param inSource the Groovy source text
     * @throws BizFailure EXTENSION_COMPILATION_FAILED if the source does not compile
     */
    public GroovyExtension(@NotNull String inName, @NotNull String inSource) {
        _name = inName;
        _extensionClass = compile(inName, inSource);
    }

    @NotNull
    @Override
    public String getName() {
        return _name;
    }

    @NotNull
    @Override
    public Object createInstance() {
        try {
            return _extensionClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw BizFailure.create(EXTENSION_INSTANTIATION_FAILED, e, _name, String.valueOf(e));
        }
    }

    @NotNull
    private static Class<?> compile(@NotNull String inName, @NotNull String inSource) {
        // The loader is not closed: the compiled class resolves the classes it uses through it.
        GroovyClassLoader loader = new GroovyClassLoader(GroovyExtension.class.getClassLoader());
        try {
            Class<?> compiled = loader.parseClass(inSource, inName + ".groovy");
            LOGGER.debug("Compiled code extension " + inName + " to " + compiled.getName());
            return compiled;
        } catch (CompilationFailedException | LinkageError e) {
            throw BizFailure.create(EXTENSION_COMPILATION_FAILED, e, inName, e.getMessage());
        }
    }

    private final String _name;
    private final Class<?> _extensionClass;
    private static final PropertyKey EXTENSION_COMPILATION_FAILED = PropertyKey.valueOf("EXTENSION_COMPILATION_FAILED");
    private static final PropertyKey EXTENSION_INSTANTIATION_FAILED = PropertyKey.valueOf("EXTENSION_INSTANTIATION_FAILED");
    private static final Logger LOGGER = Logger.getLogger(GroovyExtension.class);
}
