/*
 * Stores configuration entries as three parallel lists (upper-cased names, expected types and
 * current values) that share one index per entry. Lookups upper-case the requested name, so
 * getObject and setObject ignore case. add, setConfigs and setObject raise a changed flag that
 * stays set until resetHasChanged is called. mapConfigVariable resolves a "$NAME" reference to
 * that entry's String value. setConfigs needs at least one add first, because it compares against
 * the size of the value list.
 */
package plugin.reader.smr_online;

import java.util.ArrayList;

/**
 * Holds named configuration values with their types.
 */
public class Configuration {
	
	private ArrayList<String> configNames = null;
	private ArrayList<Class<?>> configTypes = null;
	private ArrayList<Object> configValues = null;
	private transient boolean configHasChanged=false;
	
	/**
	 * Has anything changed, since we last looked?
	 * @return true if the configuration changed since the last reset
	 */
	public boolean hasChanged() {
		return configHasChanged;
	}
	
	/**
	 * Reset the changed flag.
	 */
	public void resetHasChanged() {
		configHasChanged = false;
	}
		
	/**
	 * A repeated name is appended again, and indexOf-based lookups only ever reach its first
	 * entry.
	 */
	public void add(final String name,final Class type,final Object defaultValue) {
		if(configNames == null) {
			configNames = new ArrayList<String>();
			configTypes = new ArrayList<Class<?>>();
			configValues = new ArrayList<Object>();
		}
		
		configNames.add(name.toUpperCase()); //we enforce uppercase for names.
		configTypes.add(type);
		configValues.add(defaultValue);
		configHasChanged = true;
	}
	
	public ArrayList<String> getNames() {
		return configNames;
	}
	
	public ArrayList<Class<?>> getTypes() {
		return configTypes;
	}
	
	public ArrayList<Object> getConfigs() {
		return configValues;
	}
		
	/**
	 * The given list itself becomes the stored value list, so later changes to it by the caller
	 * show up here.
	 */
	public void setConfigs(final ArrayList<Object> configs) throws Exception {
		if(configs.size() != configValues.size())
			throw new Exception("setConfigs(): Array size does not match config size.");
		
		configValues = configs;
		configHasChanged = true;
	}
	
	public Object getObject(final String name) {
		Object anObject=null;
		
		final int i = (configNames == null) ? -1 : configNames.indexOf(name.toUpperCase());
		
		if(i >= 0) {
			anObject = configValues.get(i);
		}
		
		return anObject;
	}
	
	public void setObject(final String name,final Object object) throws Exception {
		final int i = (configNames == null) ? -1 : configNames.indexOf(name.toUpperCase());
		
		// An unknown name is ignored without error and leaves the changed flag as it was.
		if(i >= 0) {
			// Needs an exact class match: a subclass instance is rejected even if it would fit the
			// declared type.
			if(object.getClass() != configTypes.get(i))
				throw new Exception("Object class does not match expected class");
			
			configValues.set(i,object);
			configHasChanged = true;
		}
	}
	
	/** 
	 * Replace config variables...
	 */
	public String mapConfigVariable(String var) throws Exception {
		// With an entry HOST holding "alpha", "$host" becomes "alpha"; a non-String value leaves
		// "$host" unchanged, and text without a leading "$" is returned as is.
		if(var.startsWith("$")) {
			final Object o = getObject(var.substring(1));
			
			if(o == null) {
				final String msg = String.format("No config variable: %s",var);
				throw new Exception(msg);
			}
			
			if(o instanceof String) {
				var = o.toString();
			}
		}

		return var;		
	}
		
}
