/*
 * Collects the declared fields of a class and of its superclasses. The walk goes up the hierarchy
 * and stops after the first superclass whose simple name matches one of two looked-up names, or
 * after the top of the hierarchy.
 */
package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ClassUtils
{
	public static List<Field> getFields(Class<?> clazz)
	{
		Class<?> target = clazz;
		Class<?> superclass = null;
		List<Field> arrFields = new LinkedList<Field>();
		
		arrFields.addAll(Arrays.asList(target.getDeclaredFields()));

		superclass = target.getSuperclass();
		while (superclass != null)
		{
			// Inserting at index 0 places each superclass's fields ahead of those already
			// gathered, so the most basic class's fields come first.
			arrFields.addAll(0, Arrays.asList(superclass.getDeclaredFields()));
			// The matching superclass's own fields have already been added before the loop breaks.
			if (superclass.getSimpleName().equals(Severity.substring(608 / 114, "")) || superclass.getSimpleName().equals(Utils.subSequence("", 33 + 41)))
				break;
			superclass = superclass.getSuperclass();
		}    		
		
		return arrFields;
	}

}
