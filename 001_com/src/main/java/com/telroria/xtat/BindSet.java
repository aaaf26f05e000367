/*
 * Collects Bind objects in a raw list and renders them as a bind_set XML fragment. Binds are
 * numbered from 1 in list order, and each value is wrapped in CDATA after
 * TraceUtil.stripInvalidChars.
 */
package com.telroria.xtat;

import java.util.ArrayList;
import java.util.Iterator;

public final class BindSet {
	public ArrayList binds = new ArrayList();

	public final String toBindSetXml(int bindCount){
		StringBuffer result = new StringBuffer();
		// An empty list yields an empty string rather than an empty bind_set element.
		if (binds.size()>0) {
			result.append("\n<bind_set nr='"+ bindCount + "'>");
			int i=1;
			Iterator iterator = binds.iterator();
			while (iterator.hasNext()) {
				Bind bind = (Bind)iterator.next();
				StringBuffer tmp = new StringBuffer();
				tmp.append("\n<bind ");
				tmp.append(" nr"+"="+"'"+i+"'");
				i++;
				tmp.append(" datatype"+"="+"'"+bind.dataType+"'>");

				tmp.append("<"+"![CDATA["+TraceUtil.stripInvalidChars(bind.value)+"]]>");

				tmp.append("</bind>");
				result.append(tmp.toString());
			}	
			result.append("\n</bind_set>");
		}
		return result.toString();
	}

}
