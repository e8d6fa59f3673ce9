package com.eldatra.bootstrap.classloader;

/**
 * WildfireCatalinaWebappClassLoader is the component specific CatalinaWebappClassLoader,
 * essentially specific to Wildfire.
 * <p>
 * Most of the magic is handled by the superclass, this class essentially just specifies
 * the Webapp component it is responsible for.
 */
public class WildfireCatalinaWebappClassLoader extends FetchCatalinaWebappClassLoader {

    /**
     * The sole constructor which takes the parent ClassLoader.
     *
     * @param parent Parent ClassLoader
     */
    public WildfireCatalinaWebappClassLoader(ClassLoader parent) {
        // All loading behaviour comes from the superclass; this subclass adds no state of its own.
        super(parent);
    }

    /**
     * Returns the relative path of the component whose classes are
     * added by default to the class path.
     *
     * @return the relative path of the component whose classes are
     * added by default to the class path
     */
    @Override
    public String getComponentPath() {
        // Fixed relative path for this component. Nothing derives it from the class name, so a
        // rename must change this literal too.
        return "wildfire";
    }
}
