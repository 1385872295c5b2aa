package com.privavik.pulse.client.contrib.ui.internal;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.privavik.pulse.client.contrib.ui"; //$NON-NLS-1$

    // The shared instance
    private static Activator plugin;
    
    /**
     * The constructor
     */
    public Activator() {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }
    
    /**
     * Returns the bundle image at the given path, caching it in the image registry.
     */
    public synchronized static Image getImage(String path) {
        if (Activator.getDefault() == null) {
            return null;
        } else {
            Image image = Activator.getDefault().getImageRegistry().get(path);
            if (image != null) {
                return image;
            } else {
                try {
                    ImageDescriptor descriptor = ImageDescriptor
                            .createFromURL(Activator.getDefault().getBundle().getEntry(path));
                    image = descriptor.createImage(false);
                    Activator.getDefault().getImageRegistry().put(path, image);
                    return image;
                } catch (Throwable t) {
                    throw new RuntimeException(t);                    
                }
            }
        }
    }
    

}
