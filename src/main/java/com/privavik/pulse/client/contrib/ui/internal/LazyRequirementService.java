/*
 * Builds cglib proxies around blueprint requirements so that reads pass straight through while
 * modifications are checked and then synced back to the owning blueprint. A software or capability
 * requirement is first wrapped in its lazy counterpart, and the proxy subclasses that wrapper's
 * class and also implements ILazyRequirement. Generated proxy classes are cached per wrapper class
 * name and reused with a new interceptor for each facade. The interceptor answers the
 * ILazyRequirement accessors itself, unwraps facade arguments, and for setter-like methods checks
 * scope permission and holds the blueprint's sync lock while calling the wrapper and reporting the
 * change.
 */
package com.privavik.pulse.client.contrib.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredCapability;
import com.privavik.pulse.client.contrib.ui.provisional.software.LazyBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class LazyRequirementService
{
	// proxy factories, keyed by the name of the proxied requirement class.
	private static Map<String, Factory> s_factories = new HashMap<String, Factory>();

    public static <T extends ClientBlueprintRequirement> T createFacade(
			LazyBlueprintImpl blueprint, ClientBlueprintRequirementScope scope, T requirement)
	{
    	// wrap the requirement if its type needs a lazy wrapper.
	    ClientBlueprintRequirement wrappedRequirement = wrapOnlyIfNeeded(blueprint, scope, requirement);
		// The cache key is the wrapper's class, not the requirement's, so every plain software
		// requirement shares the proxy class generated for LazyBlueprintRequiredSoftware.
		Class c = wrappedRequirement.getClass();
		// The interceptor keeps both objects: calls go to the wrapper, while getActualRequirement
		// hands back the unwrapped original.
		Callback[] interceptors = new Callback[] {
							new LazyRequirementInterceptor<T>(blueprint, scope, (T)wrappedRequirement, requirement) };
		
		ClientBlueprintRequirement facade = null;
		// avoid reinventing classes that exist if possible.
		if (s_factories.containsKey(c.getName()))
		{
			// Reusing a cached Factory skips class generation; newInstance with these callbacks
			// gives this facade its own interceptor instead of the one from the first proxy.
			facade = (ClientBlueprintRequirement) s_factories.get(c.getName()).newInstance(interceptors);
		}
		else
		{
			Enhancer enhancer = new Enhancer();
		    enhancer.setSuperclass(c);
		    enhancer.setCallbacks(interceptors);
		    // Adding this interface lets callers cast any facade to ILazyRequirement, and the
		    // interceptor catches its three accessors by name.
		    enhancer.setInterfaces(new Class[]{ILazyRequirement.class});

		    // the proxy must see both the blueprint classes and this bundle's classes,
		    // so combine both classloaders.
		    enhancer.setClassLoader(new BiClassLoader(ClientBlueprint.class.getClassLoader(), LazyRequirementService.class.getClassLoader()));
		    
		    // cast to requirement, since we are a proxy for the resource, not just setting up a callback.
		    facade = (ClientBlueprintRequirement) enhancer.create();

		    // memorize so we don't reinvent unnecessarily.
		    s_factories.put(c.getName(), (Factory) facade);
		}
		
	    return (T)facade;
	}

	/**
	 * Software and capability requirements get a lazy wrapper bound to the blueprint and scope;
	 * any other requirement type is returned unchanged.
	 */
	public static <T extends ClientBlueprintRequirement> T wrapOnlyIfNeeded(
			LazyBlueprint blueprint, ClientBlueprintRequirementScope scope,
			T requirement)
	{
		if(requirement instanceof ClientBlueprintRequiredSoftware)
		{
		    return (T) new LazyBlueprintRequiredSoftware(blueprint, scope, (ClientBlueprintRequiredSoftware)requirement);
		}
		else if(requirement instanceof ClientBlueprintRequiredCapability)
		{
            return (T) new LazyBlueprintRequiredCapability(blueprint, scope, (ClientBlueprintRequiredCapability)requirement);
		}
		else
		{
			return requirement;
		}
	}

	
	/**
	 * ClassLoader that combines two parent classloaders.
	 */
	private static class BiClassLoader extends ClassLoader
	{
		ClassLoader m_loader1;
		ClassLoader m_loader2;
		
		public BiClassLoader(ClassLoader loader1, ClassLoader loader2)
		{
			m_loader1 = loader1;
			m_loader2 = loader2;
		}
		
		/**
		 * Lookup order is the first loader, then the second, then the default parent lookup, so a
		 * class visible to both resolves from the first.
		 */
		@Override
		public Class<?> loadClass(String name) throws ClassNotFoundException
		{
			try
			{
				return m_loader1.loadClass(name);
			}
			catch (ClassNotFoundException cnfe)
			{
				try
				{
					return m_loader2.loadClass(name);
				}
				catch (ClassNotFoundException cnfe2)
				{
					// fall back to the default lookup.
					return super.loadClass(name);
				}
			}
		}
	}
	
    private static final class LazyRequirementInterceptor<T extends ClientBlueprintRequirement> implements
            MethodInterceptor {

        private LazyBlueprintImpl blueprint;
        private ClientBlueprintRequirementScope scope;
        private T requirement;
		private T rawRequirement;

        LazyRequirementInterceptor(LazyBlueprintImpl blueprint,
                ClientBlueprintRequirementScope scope, T requirement, T rawRequirement) {
            this.blueprint = blueprint;
            this.scope = scope;
            this.requirement = requirement;
            this.rawRequirement = rawRequirement;
        }

        /**
         * The three accessor names are checked before anything else, so they never reach the
         * wrapped requirement or the permission check.
         */
        public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy)
                throws Throwable {
            
			if ("getActualRequirement".equals(method.getName()))
			{
				return this.rawRequirement;
			}
			
			if ("getBlueprint".equals(method.getName()))
			{
				return this.blueprint;
			}
			if ("getScope".equals(method.getName()))
			{
				return this.scope;
			}
			
            // Facade arguments are swapped in place for their raw requirements before the call, so
            // the wrapped object never receives a proxy.
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                	//need to unwrap any of our facades as args.
					if (args[i] instanceof ILazyRequirement)
					{
						args[i] = ((ILazyRequirement)args[i]).getActualRequirement();
					} 
                }
            }
            /* check modifiability */
            if (isModificationMethod(method) && !blueprint.isScopeModifiable(scope)) {
                throw new IllegalStateException("Permission denied for modification of scope "+scope);
            }
            
            if (isModificationMethod(method)) {
                // The call and the updateRequirement notification run under the blueprint's sync
                // lock, and the finally block releases it even when the call throws.
                blueprint.lockForSync();
                try {
                    Object result = method.invoke(requirement, args);
                    blueprint.updateRequirement(scope, requirement);
                    return result;
                } finally {
                    blueprint.unlockForSync();
                }                
            } else {
                return method.invoke(requirement, args);
            }
        }

        /**
         * Classification goes purely by name prefix: "setName" and "removeAll" count as
         * modifications, while "getAdded" and "isSet" do not.
         */
        private boolean isModificationMethod(Method method) {
            String name = method.getName();
            return name.startsWith("set") || name.startsWith("add") || name.startsWith("remove");
        }
    }
}
