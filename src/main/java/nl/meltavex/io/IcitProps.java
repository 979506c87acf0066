package nl.meltavex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Extension to <code>Properties</code> class.
 * <p/>
 * 
 * The following rules are in effect:
 * <p/>
 * A normal property is defined as 'key=value' and can be called with getProperty(key).
 * <p/>
 * List properties can be defined as 'key.n=value' and can be called with getPropertyList(key)
 * where n a number. When getPropertyList is called, an ordered List of values is generated 
 * based on these keys.
 * <p/>
 * Overlay properties can be defined as 'key.env=value' where env is an identifier for an
 * environment. This overlay value is then used instead of the regular property value under the
 * 'key'.
 * <p/>
 * A List property can be overlaid per environment as 'key.env.n=value'. When such environment
 * keys exist for the set environment, only those are used for the list.
 * A more concrete example can be seen below:
 * <code>
 * forms.us_courses.form=courses.fmx
 * forms.us_courses.form.test=testcourses/testcourses.fmx
 * 
 * forms.us_groups.form=groups.fmx
 * forms.us_groups.form.dev=groups/groups.fmx
 * forms.us_groups.includes.dev=\
 * 		/home/users/groups/import outlines\
 * 		/home/users/groups/modules
 * forms.us_groups.includes.test=/home/users/testgroups
 * forms.us_groups.includes.acc=/home/users/groups/import outlines
 * forms.us_groups.includes.prod=/tmp/test/street
 * forms.us_groups.grants.dev.1=GRANT_DEF
 * forms.us_groups.grants.dev.2=GRANT_SUB
 * forms.us_groups.grants.dev.3=GRANT_MOD
 * forms.us_groups.grants.prod.1=GRANT_DEF
 * forms.us_groups.grants.prod.2=GRANT_RO_SUB
 * forms.us_groups.grants.prod.3=GRANT_RO_MOD
 * </code>
 * 
 * Here it is possible to use different property names as input, as long as it is clear what is 
 * desired as output. In the case above, there would be used <code>test</code> as determiner
 * for the test environment in which the config is loaded. For the acceptance case, the 
 * <code>acc</code> overlay is used.
 * <p/>
 * 
 * Values in the properties file are trimmed when returned in most methods.
 * <p/>
 * 
 * There might be problems with the order of the loaded properties, as an internal <code>Hashmap</code>
 * is used for storage. New properties that are loaded in get added to this internal storage. In 
 * 'key.n' cases list values are returned in the order of n.
 */
public class IcitProps extends Properties {
	private static final long serialVersionUID = -8425704390556987211L;

	/** The environment used: prod, test, acc, dev, etc. See <code>setEnv()</code> for more info. */
	private String env = "dev";
	
	/**
	 * Create a new IcProps without an environment string.
	 */
	public IcitProps() {
		// The field starts as "dev", so this constructor has to clear it. Without that, a
		// no-argument instance would read the dev overlays.
		this.env = null;
	}
	
	/**
	 * Create a new IcProps with the given environment string.
	 * @param env The environment to load properties for.
	 */
	public IcitProps(String env) {
		this.env = env;
		// a blank env value means no environment
		if (env == null) {
			return;
		} else if (env.trim().isEmpty()) {
			// A blank or whitespace-only env is stored as null, so an overlay key ending in a
			// blank suffix is never looked up.
			this.env = null;
		}
	}
	
	/**
	 * Returns the environment string. The environment string is the overlay in all <code>get</code> 
	 * methods.
	 * @return The env string.
	 */
	public String getEnv() {
		return env;
	}

	/**
	 * Manipulate the environment string. This string is used in all <code>get</code> methods.
	 * In general calling these methods with an environment overlay will yield the requested value, 
	 * or the value from the default entry. Setting the environment to null disables the overlay.
	 * @param env The overlay to use.
	 */
	public void setEnv(String env) {
		this.env = env;
	}
	
	/**
	 * Load the given stream as a stream of UTF8 characters into these Properties.
	 * @param inStream the stream to read from.
	 * @throws IOException If something fishy happened.
	 */
	public void loadUTF8(InputStream inStream) throws IOException {
		super.load(new InputStreamReader(inStream, StringUtils.findCharset("UTF-8")));
	}

	/**
	 * Get a property for the given key. Will get the value for the overlay environment configurated
	 * on this object, or if that doesn't exist the one without an overlay. If that doesn't exist
	 * either null is returned.
	 */
	@Override
	public String getProperty(String key) {
		return getProperty(key, null);
	}
	
	/**
	 * Get a property for the given key. Will get the value for the overlay environment configurated
	 * on this object, or if that doesn't exist the one without an overlay. If that doesn't exist
	 * either the default value is returned. This return value is trimmed.
	 */
	@Override
	public String getProperty(String key, String defaultValue) {
		// With env "test", getProperty("a") reads "a.test" first and falls back to "a" only when
		// "a.test" is absent.
		String v = env == null ? super.getProperty(key) : super.getProperty(key+"."+env);
		if (v == null && env != null) {
			 v = super.getProperty(key);
		}
		// A found value is trimmed, but the default value is returned exactly as it was passed.
		return v == null ? defaultValue : v.trim();
	}
	
	/**
	 * Get a list of keys matching to the 'key.env.*' or 'key.n' data pattern where n is a number.
	 * The chosen keys depend on the set environment, i.e. if there are environment keys
	 * <em>and</em> some other keys present, only the environment keys are returned.
	 * @param listKey The partial ('key') to use when looking for more 'key.env.*' or 'key.n' keys.
	 * @return A List containing the 'key' matching keys.
	 */
	public List<String> getListKeys(String listKey) {
		// go through the keys of this...
		Iterator<Object> propKeys = this.keySet().iterator();
		// keySet() holds only entries stored directly in this table, so keys that exist only in a
		// defaults table are never listed.
		List<String> listKeys = new LinkedList<String>();
		String listKeyStart = listKey+".";
		// collect the listkey.* items
		while (propKeys.hasNext()) {
			String key = propKeys.next().toString(); 
			if (key.startsWith(listKeyStart)) {
				listKeys.add(key);
			}
		}
		boolean hasEnvKeys = false;
		// but only take specific environment settings
		if (env != null) {
			int i=0;
			String envKey = listKeyStart + env + ".";
			// The scan stops at the first key under "listKey.env.", because one such key is enough
			// to switch to env-only mode.
			for (; !hasEnvKeys && i < listKeys.size(); i++) {
				hasEnvKeys = listKeys.get(i).startsWith(envKey);				
			}			
		}
		if (hasEnvKeys) {
			// remove non-env keys from list
			int i=0;
			String envKey = listKeyStart + env + ".";
			// Example with env "prod": the keys "g.dev.1", "g.prod.1" and "g.2" leave only
			// "g.prod.1".
			while (i < listKeys.size()) {
				if (!listKeys.get(i).startsWith(envKey)) {
					listKeys.remove(i);
				} else {
					i++;
				}				
			}
		} else {
			// remove keys that are not 'key.n' from list
			int i=0;
			// Without env keys, a key stays only when its suffix after "listKey." parses as a
			// non-negative int. So "g.3" stays, while "g.dev.1" and "g.x" are dropped.
			while (i < listKeys.size()) {
				int j = -1; 
				String number = listKeys.get(i).substring(listKeyStart.length());
				try {
					j = Integer.valueOf(number);
				} catch (Throwable t) {
					// ignore
				}
				if (j > -1) {
					i++;
				} else {
					listKeys.remove(i);
				}
			}			
		}
		return listKeys;
	}
	
	/**
	 * Get a list of properties matching to the listKey and having a certain environment.
	 * @param listKey The listKey 'key' to search for.
	 * @return A List of String. Empty if nothing found.
	 */
	public List<String> getPropertyList(String listKey) {
		// The cast picks the varargs overload with a null array. A plain getPropertyList(listKey)
		// here would call this same method again.
		return getPropertyList(listKey, (String[])null);
	}
	
	/**
	 * Get a list of properties matching to the listKey and having a certain environment. If the
	 * request cannot be completed the defaultValues are given as result.
	 * @param listKey The listKey 'key' to search for.
	 * @param defaultValues Default values, to use when the list cannot be loaded.
	 * @return A List of String. Empty if nothing found.
	 */
	public List<String> getPropertyList(String listKey, String... defaultValues) {
		List<String> listKeys = getListKeys(listKey);
		// default init with default values
		List<String> listValues;
		if (listKeys.size() == 0) {
			if (defaultValues != null) {
				listValues = new ArrayList<String>();
				// Defaults are copied untrimmed and are used only when no matching key exists.
				for (String s : defaultValues) {
					listValues.add(s);
				}
			} else {
				listValues = new ArrayList<String>(0);					
			}
		} else {
			// sort...
			sortListKeys(listKeys);
			listValues= new ArrayList<String>(listKeys.size());
			// add to list
			for (String k : listKeys) {
				listValues.add(super.getProperty(k).trim());
			}			
		}
		// return
		return listValues;
	}
	
	/**
	 * Get a map of properties matching to the listKey and having a certain environment. The
	 * map is indexed on the last part of the key, order is preserved.
	 * @param listKey The listKey 'key' to search for.
	 * @return A Map of String-String. Empty if nothing found.
	 */
	public LinkedHashMap<String, String> getPropertyMap(String listKey) {
		List<String> listKeys = getListKeys(listKey);
		LinkedHashMap<String, String> mapValues = new LinkedHashMap<String, String>();
		if (listKeys.size() == 0) {
			return mapValues;
		}
		// sort...
		sortListKeys(listKeys);
		// The map key is the text after the last dot, so "g.prod.1" becomes "1". A later key with
		// the same last part replaces the value but keeps the first key's position.
		for (String k : listKeys) {
			mapValues.put(k.substring(k.lastIndexOf('.')+1), super.getProperty(k).trim());
		}
		// return
		return mapValues;
	}
	
	/**
	 * Sort list keys on the number after their last dot, so "g.2" comes before "g.10". Keys whose
	 * last part is no number follow those that have one, in string order.
	 * @param listKeys The keys to sort.
	 */
	private static void sortListKeys(List<String> listKeys) {
		Collections.sort(listKeys, Comparator.comparing(IcitProps::listNumber,
				Comparator.nullsLast(Comparator.<Long>naturalOrder())).thenComparing(Comparator.naturalOrder()));
	}

	private static Long listNumber(String key) {
		try {
			return Long.valueOf(key.substring(key.lastIndexOf('.')+1));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Take an existing Properties instance and perform an update on it by copying
	 * all matching (non-null and equal-type-name) values from the System.getProperties()
	 * to the given Properties. The value of the System.getProperty will be added
	 * for the original property key. 
	 * @param props a valid Properties instance or class extention.
	 */
	public static void updatePropsFromSystemProps(Properties props) {
		if (props == null) {
			return;
		}
		String env = null;
		if (props instanceof IcitProps) {
			IcitProps iprops = (IcitProps) props;
			env = iprops.getEnv();
		}
		// Only keys already present in props are updated. System properties with other names are
		// never added.
		Properties sysProps = System.getProperties();
		for (Object keyObject : props.keySet()) {
			if (keyObject == null) {
				continue;
			}
			String key = keyObject.toString();
			if (sysProps.containsKey(key)) {
				// The plain key always takes the system value; the env overlay copies follow
				// below.
				String sysPropValue = sysProps.getProperty(key);
				// add to original property (overwrite when needed)
				props.setProperty(key, sysPropValue);
				// when an env is set, there is special treatment for the 'env' keys...
				if (env != null) {
					// The extra write below is needed because getProperty and getListKeys prefer
					// env keys. Without it, an existing overlay would hide the system value. Keys
					// without a dot after position 0 get no overlay copy.
					if (key.lastIndexOf(".") > 0) {
						// fairly good change that this is a list property, checking will show
						boolean isListProp = false;
						int listNumber = 0;
						try {
							listNumber = Integer.valueOf(key.substring(key.lastIndexOf(".")+1, key.length()));
							isListProp = true;
						} catch (Exception e) {
							// ignore
						}
						// With env "prod", "a.b.2" also sets "a.b.prod.2" and "a.b" also sets
						// "a.b.prod". "a.b.prod" and "a.b.prod.2" themselves get no extra key.
						if (isListProp && !key.endsWith("."+env+"."+listNumber)) {
							// is non-env list property, update for the current env
							props.setProperty(key.substring(0,key.lastIndexOf("."))+"."+env+"."+listNumber, sysPropValue);
						} else if (!isListProp && !key.endsWith("."+env)) {
							// update for the given env as well (key.env)
							props.setProperty(key+"."+env, sysPropValue);
						}
					}
				}
			}
		}
	}
	

}
