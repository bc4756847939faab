/*
 * Stand-in for the maker's metatype library, which no public registry serves. It builds the
 * Configurable with bnd's Configurable and, when asked to validate, reads every attribute once so
 * that a missing required attribute or a value that does not convert is reported as a
 * ConfigurationException naming that attribute.
 */
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

public class MetaConfigurable {
	
	public static <T> T createConfigurable(Class<T> type, Dictionary<?, ?> properties, boolean validate) throws ConfigurationException {
		T configurable = Configurable.createConfigurable(type, properties);
		if (validate) {
			for (Method method : type.getMethods()) {
				try {
					method.invoke(configurable);
				} catch (InvocationTargetException | IllegalAccessException ee) {
					Meta.AD ad = method.getAnnotation(Meta.AD.class);
					String id = (ad != null && !Meta.NULL.equals(ad.id())) ? ad.id() : Configurable.mangleMethodName(method.getName());
					Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
					throw new ConfigurationException(id, cause.getMessage(), cause);
				}
			}
		}
		return configurable;
	}
}
