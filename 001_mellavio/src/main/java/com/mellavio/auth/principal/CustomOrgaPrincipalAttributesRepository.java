/*
 * Builds a principal's attribute map by copying its attributes and adding fixed ones from the
 * CustomAttribute bean. It then replaces each attribute whose key has a configured properties file
 * with the privilege mapped from its value. The bean is fetched lazily from the Spring context and
 * kept in a static field.
 */
package com.mellavio.auth.principal;

import com.mellavio.apps.client.CustomAttribute;
import com.mellavio.cas.webflow.helper.SpringContextUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.authentication.principal.Principal;
import org.jasig.cas.authentication.principal.PrincipalAttributesRepository;

public class CustomOrgaPrincipalAttributesRepository implements PrincipalAttributesRepository {

	private final Log logger = LogFactory.getLog(getClass());

	private static final long serialVersionUID = -4535358847021241725L;

	private static CustomAttribute bniCustomAttribute = null;

    public Map<String, Object> getAttributes(final Principal p) {
    	// Copied so the principal's own map is left unchanged.
    	Map<String, Object> ret = new HashMap<String, Object>(p.getAttributes());
    	String privilege, role=null;

    	if(bniCustomAttribute==null){
    		bniCustomAttribute = SpringContextUtil.getApplicationContext().getBean("bniCustomAttribute", CustomAttribute.class);
    	}

    	if(bniCustomAttribute!=null){
    		// Configured attributes are merged first, so they overwrite principal attributes with
    		// the same key and can themselves be translated below.
    		ret.putAll(bniCustomAttribute.getAttrMap());

    		//replace role attributes with their mapped privilege
    		Map<String, String> propKeys = bniCustomAttribute.getPropKeyList();
    		Set propKeySet = propKeys.keySet();
    		for(String attr : ret.keySet()){
    			if(propKeySet.contains(attr)){
    				// The value is cast to String; a null value or an unmapped role leaves the
    				// attribute as it was.
    				if((role=(String)ret.get(attr))!=null){
    					if((privilege = bniCustomAttribute.getPrivilege(attr, role))!=null){
    						// Replacing the value of an existing key is not a structural change,
    						// so iterating the key set stays valid.
    						ret.put(attr, privilege);
    						logger.debug(String.format("add attr (%s)(%s)", attr, privilege));
    					}
    				}
    			}
    		}
    	}
        return ret;
    }

    public String toString() {
        return new ToStringBuilder(this).toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        if (obj.getClass() != getClass()) {
            return false;
        }

        return new EqualsBuilder()
                    .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(13, 133)
                .toHashCode();
    }
}
