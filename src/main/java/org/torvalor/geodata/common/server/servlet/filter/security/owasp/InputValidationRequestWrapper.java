/*
 * Presents a request whose header names and values and whose parameter names and values are all
 * passed through the IEncoder's canonicalize before callers see them. Each read fetches the
 * encoder from the servlet context again, so nothing is cached and repeated reads repeat the work.
 * A missing encoder raises ConfigurationException at read time. Methods not overridden here, such
 * as the body stream, return the wrapped request's data unchanged.
 */
package org.torvalor.geodata.common.server.servlet.filter.security.owasp;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.torvalor.geodata.common.server.app.spec.ConfigurationException;
import org.torvalor.geodata.common.server.security.owasp.encoder.spec.EncoderUtil;
import org.torvalor.geodata.common.server.security.owasp.encoder.spec.IEncoder;

public class InputValidationRequestWrapper extends HttpServletRequestWrapper
{
	ServletContext m_ctx = null;

	public InputValidationRequestWrapper(HttpServletRequest inRequest, ServletContext inCtx)
	{
		super(inRequest);
		m_ctx = inCtx;
	}

	private HttpServletRequest getHttpServletRequest()
	{
		return (HttpServletRequest) super.getRequest();
	}

	/**
	 * Null input returns null without consulting the encoder, so absent headers and parameters
	 * stay absent.
	 */
	private String canonicalize(String inInput)
	{
		if (inInput == null)
		{
			return null;
		}

		IEncoder encoder = EncoderUtil.getEncoder(m_ctx);

		if (encoder == null)
		{
			throw new ConfigurationException("No IEncoder interface found in servlet context.");
		}

		return encoder.canonicalize(inInput);
	}

	@Override
	public String getHeader(String name)
	{
		String value = getHttpServletRequest().getHeader(name);

		if (value == null)
		{
			return value;
		}

		return canonicalize(value);
	}

	@Override
	public Enumeration getHeaderNames()
	{
		// Reads the underlying enumeration to its end and returns a new one over the canonicalized
		// names, in the same order.
		Vector<String> v = new Vector<String>();
		Enumeration<String> en = getHttpServletRequest().getHeaderNames();

		while (en.hasMoreElements())
		{
			String name = en.nextElement();
			String clean = canonicalize(name);
			v.add(clean);
		}

		return v.elements();
	}

	@Override
	public Enumeration getHeaders(String name)
	{
		Vector<String> v = new Vector<String>();
		Enumeration<String> en = getHttpServletRequest().getHeaders(name);

		while (en.hasMoreElements())
		{
			String value = en.nextElement();
			String clean = canonicalize(value);
			v.add(clean);
		}

		return v.elements();
	}

	@Override
	public String getParameter(String name)
	{
		String orig = getHttpServletRequest().getParameter(name);
		return canonicalize(orig);
	}

	@Override
	public Map getParameterMap()
	{
		// Builds a fresh map on every call. Entries with a null name or a null value array are
		// left out, and each value is replaced by its canonicalized form. If two raw names
		// canonicalize to the same string, the later entry in iteration order replaces the earlier
		// one.
		Map<String, String[]> map = getHttpServletRequest().getParameterMap();
		Map<String, String[]> cleanMap = new HashMap<String, String[]>();

		for (Map.Entry<String, String[]> e : map.entrySet())
		{
			if (e == null)
			{
				continue;
			}

			String name = e.getKey();

			if (name == null)
			{
				continue;
			}

			String cleanName = canonicalize(name);
			String[] value = e.getValue();

			if (value == null)
			{
				continue;
			}

			String[] cleanValues = new String[value.length];

			for (int j = 0; j < value.length; j++)
			{
				String cleanValue = canonicalize(value[j]);
				cleanValues[j] = cleanValue;
			}

			cleanMap.put(cleanName, cleanValues);
		}

		return cleanMap;
	}

	@Override
	public Enumeration getParameterNames()
	{
		Vector<String> v = new Vector<String>();
		Enumeration<String> en = getHttpServletRequest().getParameterNames();

		while (en.hasMoreElements())
		{
			String name = en.nextElement();
			String clean = canonicalize(name);
			v.add(clean);
		}

		return v.elements();
	}

	@Override
	public String[] getParameterValues(String name)
	{
		// An absent parameter yields null, as in the wrapped request. Otherwise the result is a
		// new array of canonicalized values, with the same length and order as the original.
		String[] values = getHttpServletRequest().getParameterValues(name);
		if (values == null)
		{
			return null;
		}

		List<String> newValues = new ArrayList<String>();
		for (String value : values)
		{
			String cleanValue = canonicalize(value);
			newValues.add(cleanValue);
		}

		return newValues.toArray(new String[newValues.size()]);
	}
}
