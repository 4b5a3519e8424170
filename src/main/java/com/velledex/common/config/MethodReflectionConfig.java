/*
 * Names a method by its name and by the fully qualified names of its argument types. validate()
 * checks that those names can be loaded, and getMethodArgumentClasses() turns them into Class
 * objects for a reflective lookup.
 */
package com.velledex.common.config;

import java.util.ArrayList;
import java.util.List;

public class MethodReflectionConfig implements MoboConfigBase {
	private static final long serialVersionUID = -5248394465184232683L;
	private String methodName;
	private String[] methodArgumentTypes;
	public MethodReflectionConfig(String methodName, String[] methodArgumentTypes) {
		super();
		this.methodName = methodName;
		this.methodArgumentTypes = methodArgumentTypes;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		if(methodName==null || methodName.isEmpty())
			throw new IllegalArgumentException("No method name specified");
		// A null type list passes. Each name in the list must load through Class.forName, and the
		// first one that fails is reported.
		if(methodArgumentTypes!=null) {
			for(String typeName : methodArgumentTypes) {
				try {
					Class.forName(typeName);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException("Invalid argument type: "+typeName);
				}
			}
		}

	}
	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	public String[] getMethodArgumentTypes() {
		return methodArgumentTypes;
	}
	public void setMethodArgumentTypes(String[] methodArgumentTypes) {
		this.methodArgumentTypes = methodArgumentTypes;
	}
	public Class<?>[] getMethodArgumentClasses() {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		// Names that cannot be loaded are dropped, so the result can be shorter than the name
		// list. validate() is what rejects such names beforehand.
		for(String typeName : this.methodArgumentTypes) {
			try {
				classes.add(Class.forName(typeName));
			} catch (ClassNotFoundException e) {
			}
		}
		return classes.toArray(new Class[0]);
	}

}
