package org.torvalor.geodata.common.server.security.owasp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.reference.DefaultSecurityConfiguration;
import org.torvalor.geodata.common.server.app.spec.ConfigurationException;
import org.torvalor.geodata.common.server.security.owasp.csrf.impl.ServletCtxCSRFManager;
import org.torvalor.geodata.common.server.security.owasp.csrf.spec.ICSRFManager;
import org.torvalor.geodata.common.server.security.owasp.encoder.impl.ESAPIEncoder;
import org.torvalor.geodata.common.server.security.owasp.encoder.spec.IEncoder;
import org.torvalor.geodata.common.server.upload.impl.StandardUploadManager;
import org.torvalor.geodata.common.server.upload.spec.IUploadManager;

/**
 * Reads the OWASP security configuration file, configures ESAPI with it and creates the
 * security features that the file enables.
 */
public class ESAPIConfigurator
{
	private static final Log LOG = LogFactory.getLog(ESAPIConfigurator.class);

	private IEncoder m_encoder = null;

	private ICSRFManager m_csrfManager = null;

	private IUploadManager m_uploadManager = null;

	/**
	 * @param inConfiguration The configuration file as stream; closed by this method.
	 * @throws ConfigurationException If the file can not be read or a feature fails to initialize.
	 */
	public void initialize(InputStream inConfiguration) throws ConfigurationException
	{
		Properties properties = new Properties();
		try
		{
			properties.load(inConfiguration);
		}
		catch (IOException e)
		{
			throw new ConfigurationException("Unable to read the ESAPI configuration.", e);
		}
		finally
		{
			try
			{
				// The stream is closed even when loading fails; a close failure is only logged, so
				// it does not hide the load result.
				inConfiguration.close();
			}
			catch (IOException e)
			{
				LOG.warn("Unable to close the ESAPI configuration stream.", e);
			}
		}

		// The global ESAPI configuration is replaced with these properties before any feature is
		// created.
		ESAPI.override(new DefaultSecurityConfiguration(properties));

		if (isEnabled(properties, "esapi.Encoder.enable"))
		{
			m_encoder = new ESAPIEncoder();
		}

		if (isEnabled(properties, "esapi.CSRF.enable"))
		{
			ServletCtxCSRFManager csrfManager = new ServletCtxCSRFManager();
			csrfManager.initialize(properties);
			m_csrfManager = csrfManager;
		}

		if (isEnabled(properties, "esapi.UploadManager.enable"))
		{
			StandardUploadManager uploadManager = new StandardUploadManager();
			// The encoder is null here when it is disabled, so it must be created before the
			// upload manager that receives it.
			uploadManager.initialize(properties, m_encoder);
			m_uploadManager = uploadManager;
		}
	}

	private boolean isEnabled(Properties inProperties, String inKey)
	{
		// Only "true", ignoring case, enables a feature; a missing key disables it.
		boolean enabled = "true".equalsIgnoreCase(inProperties.getProperty(inKey));
		LOG.info(inKey + " = " + enabled);
		return enabled;
	}

	/** @return The encoder, or null if not enabled. */
	public IEncoder getEncoder()
	{
		return m_encoder;
	}

	/** @return The CSRF manager, or null if not enabled. */
	public ICSRFManager getCSRFManager()
	{
		return m_csrfManager;
	}

	/** @return The upload manager, or null if not enabled. */
	public IUploadManager getUploadManager()
	{
		return m_uploadManager;
	}
}
