// Stand-in for the Restlet 2.x REST framework (org.restlet), written for this project from its callers.
package org.restlet.resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.representation.Representation;

/**
 * A resource answering one call. handle() calls get(), post(entity), put(entity), delete() or options()
 * by the request method; unless overridden, these call the method annotated with @Get, @Post, @Put,
 * @Delete or @Options (found on the class or its superclasses; it may take the request entity as its one
 * argument, converted to the argument's type when that is not a Representation). A result that is not a
 * Representation is converted for the client's preferred media type. No such method answers 405.
 */
public abstract class ServerResource extends Resource
{
	public Representation handle()
	{
		Representation result = null;
		try
		{
			Method method = getMethod();
			if (Method.GET.equals(method) || Method.HEAD.equals(method))
				result = get();
			else if (Method.POST.equals(method))
				result = post(getRequestEntity());
			else if (Method.PUT.equals(method))
				result = put(getRequestEntity());
			else if (Method.DELETE.equals(method))
				result = delete();
			else if (Method.OPTIONS.equals(method))
				result = options();
			else
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		}
		catch (Throwable t)
		{
			doCatch(t);
		}
		if (result != null)
			getResponse().setEntity(result);
		else if (getStatus().getCode() == Status.SUCCESS_OK.getCode())
			setStatus(Status.SUCCESS_NO_CONTENT);
		return result;
	}

	public Representation get() throws ResourceException
	{
		return doAnnotated(Get.class, null);
	}

	public Representation post(Representation entity) throws ResourceException
	{
		return doAnnotated(Post.class, entity);
	}

	public Representation put(Representation entity) throws ResourceException
	{
		return doAnnotated(Put.class, entity);
	}

	public Representation delete() throws ResourceException
	{
		return doAnnotated(Delete.class, null);
	}

	public Representation options() throws ResourceException
	{
		return doAnnotated(Options.class, getRequestEntity());
	}

	private final Representation doAnnotated(Class<? extends Annotation> annotation, Representation entity)
	{
		java.lang.reflect.Method target = findAnnotated(annotation);
		if (target == null)
		{
			setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return null;
		}
		try
		{
			Object[] args = new Object[target.getParameterCount()];
			if (args.length == 1)
			{
				Class<?> type = target.getParameterTypes()[0];
				args[0] = entity == null || type.isInstance(entity) ? entity : Engine.getInstance().toObject(entity, type);
			}
			target.setAccessible(true);
			Object result = target.invoke(this, args);
			if (result == null || result instanceof Representation)
				return (Representation) result;
			return Engine.getInstance().toRepresentation(result, getClientInfo());
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			throw new ResourceException(cause);
		}
		catch (Exception e)
		{
			throw new ResourceException(e);
		}
	}

	private final java.lang.reflect.Method findAnnotated(Class<? extends Annotation> annotation)
	{
		for (Class<?> c = getClass(); c != null && c != ServerResource.class; c = c.getSuperclass())
		{
			for (java.lang.reflect.Method m : c.getDeclaredMethods())
			{
				// The annotation's value is ignored here; Restlet uses it to pick among annotated
				// methods by media type.
				if (m.isAnnotationPresent(annotation) && m.getParameterCount() <= 1 && !m.isBridge())
					return m;
			}
		}
		return null;
	}
}
