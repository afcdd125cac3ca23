/*
 * Represents the module list of one application within a vhost, exposed for GET and PUT at the
 * REST location and stored in the application's XML file. After the base class loads the XML,
 * loadXMLNode renumbers the modules in document order. saveObject sorts by that order, refreshes
 * the vhost and application names, and updates the applications cache before writing. The add,
 * remove and contains methods rely on ModuleConfig.equals, so modules are told apart only by class
 * name.
 */
package com.lanteza.wms.rest.vhosts.applications.modules;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Modules")
@WMSDescription(text = "Application Modules", get = "Retrieves the list of Modules for the specified Application", put = "Updates the list of Modules for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/modules", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class ModulesConfig extends ApplicationConfigBase {
	
/**
 * Each element is written as a repeated Module element with no wrapper. The key xpath and keyName
 * supply the modulename value that fills the {modulename} placeholder in ModuleConfig's xpaths.
 */
@JsonProperty("moduleList")
@XStreamImplicit(itemFieldName = "Module")
@WMSXMLList(xpath = "/Root/Application/Modules", keyxpath = "/Module/Name", keyName = "modulename")
	protected List<ModuleConfig> modulesList;
	
	public ModulesConfig() {
		modulesList = new ArrayList<ModuleConfig>();
	}
	
	public ModulesConfig(String vhostName, String appName) {
		super(vhostName, appName);
		modulesList = new ArrayList<ModuleConfig>();
	}
	
	public List<ModuleConfig> getModulesList() {
		return modulesList;
	}
	
	public void setModulesList(List<ModuleConfig> modulesList) {
		this.modulesList = modulesList;
	}
	
	/**
	 * Matching goes through ModuleConfig.equals, so any module with the same class name counts,
	 * whatever its name or order.
	 */
	public boolean contains(ModuleConfig module) {
		return modulesList.contains(module);
	}
	
	/**
	 * Scans the whole list without stopping early and ORs a case-insensitive match for each entry.
	 * A null list, or entries whose className is null, leave the result false.
	 */
	public boolean contains(String className) {
		boolean compare = false;
		
		if (modulesList != null)
			for (ModuleConfig m : modulesList) {
				if (m.className != null)
					compare = compare | m.className.equalsIgnoreCase(className);
			}
		
		return compare;
	}
	
	public boolean remove(ModuleConfig module) {
		return modulesList.remove(module);
	}
	
	/**
	 * A module whose class name is already present is not added, yet the method still returns
	 * true, so callers can't tell a duplicate from a real insertion.
	 */
	public boolean add(ModuleConfig module) {
		// check before we just try and add the module
		if (modulesList.contains(module))
			return true;
		else
			return modulesList.add(module);
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean isValid = super.isValid(context);
		
		return isValid;
	}
	
	@Override
	public boolean hasWarnings() {
		return super.hasWarnings();
	}
	
	@Override
	public boolean loadXMLNode(Node node, String xpathExpr) {
		boolean success = super.loadXMLNode(node, xpathExpr);
		
		// order elements loaded
		if (success) {
			// order the modules and fixup the order param
			int order = 0;
			// Numbers the modules 0, 1, 2 and so on in the order the XML listed them. Because
			// these values strictly ascend, the following sort keeps that order; three modules
			// become 0, 1 and 2 in the same positions.
			for (ModuleConfig module : modulesList) {
				module.setOrder(order++);
				
			}
			
			// order them
			Collections.sort(modulesList);
		}
		
		return success;
		
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException {
		
		// order them first
		Collections.sort(modulesList);
		
		// The names are re-read from the config variables rather than taken from the constructor
		// arguments.
		vhostName = getStringVariable(Severity.substring(93 - 78, ""));
		appName = getStringVariable(Severity.substring(567 / 133, ""));
		
		// update our cache info
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		
		// save 
		return super.saveObject();
	}
	
	public static ModulesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security) {
		HashMap<String, String> templateValues = new HashMap<String, String>();
		// Only the vhost and application template keys are filled in here, and getUrl substitutes
		// them into the restLocation pattern.
		templateValues.put(Severity.substring(240 / 48, ""), vhostName);
		templateValues.put(Utils.subSequence("", 30 + 57), appName);
		
		return (ModulesConfig) getObjectFromREST(getUrl(templateValues, ModulesConfig.class), ModulesConfig.class, security);
	}
	
}
