/*
 * Tests StandardUploadManager.getFileUploads with hand-built multipart requests. setUp loads an
 * ESAPI encoder from the webapp's owasp-security.properties. It then initializes the manager with
 * an upload directory inside a JUnit temporary folder, .txt and .pdf allowed, a 100-byte file
 * limit and a 1000-byte request limit. Every expected rejection goes through rejected(), which
 * also checks that nothing was left on disk.
 */
package org.torvalor.geodata.common.server.upload.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.owasp.esapi.errors.ValidationException;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.torvalor.geodata.common.server.app.spec.ConfigurationException;
import org.torvalor.geodata.common.server.security.owasp.ESAPIConfigurator;

public class StandardUploadManagerTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private File m_dir;
	private StandardUploadManager m_manager;

	private Properties properties() {
		Properties props = new Properties();
		props.setProperty("esapi.UploadManager.UploadDir", m_dir.getPath());
		props.setProperty("esapi.UploadManager.AllowedExtensions", ".txt, .pdf");
		props.setProperty("esapi.UploadManager.MaxUploadFileBytes", "100");
		props.setProperty("esapi.UploadManager.MaxUploadRequestBytes", "1000");
		return props;
	}

	@Before
	public void setUp() throws Exception {
		ESAPIConfigurator configurator = new ESAPIConfigurator();
		// The path is relative, so the tests must run with the project root as working directory.
		configurator.initialize(new FileInputStream("src/main/webapp/WEB-INF/owasp-security.properties"));
		m_dir = new File(m_folder.getRoot(), "uploads");
		m_manager = new StandardUploadManager();
		m_manager.initialize(properties(), configurator.getEncoder());
	}

	/** @param inFiles pairs of file name and content */
	private static MockHttpServletRequest multipart(String... inFiles) throws Exception {
		// Every body starts with a plain "title" field that the manager must skip. File parts are
		// named file0, file2, ... because i steps by two, and all parts use the boundary XYZ
		// declared in the content type.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		StringBuilder part = new StringBuilder();
		part.append("--XYZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nreport\r\n");
		for (int i = 0; i < inFiles.length; i += 2) {
			part.append("--XYZ\r\nContent-Disposition: form-data; name=\"file").append(i)
					.append("\"; filename=\"").append(inFiles[i]).append("\"\r\nContent-Type: text/plain\r\n\r\n")
					.append(inFiles[i + 1]).append("\r\n");
		}
		part.append("--XYZ--\r\n");
		body.write(part.toString().getBytes(StandardCharsets.UTF_8));
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/upload");
		req.setContentType("multipart/form-data; boundary=XYZ");
		req.setContent(body.toByteArray());
		// A session is attached so the manager can keep an UPLOAD_PROGRESS attribute, which the
		// first test expects to be gone afterwards.
		req.setSession(new MockHttpSession());
		return req;
	}

	private ValidationException rejected(MockHttpServletRequest inReq) throws Exception {
		try {
			m_manager.getFileUploads(inReq);
		} catch (ValidationException expected) {
			// An empty directory after a rejection means that files already written from the same
			// request, like ok.txt in extensionRule, must not remain.
			Assert.assertEquals(0, m_dir.list().length);
			return expected;
		}
		throw new AssertionError("upload must be rejected");
	}

	@Test
	public void getFileUploadsStoresTheFiles() throws Exception {
		// A Windows path and a ../../ prefix must both be reduced to the bare file name, and the
		// upper-case .PDF still passes the .pdf rule.
		MockHttpServletRequest req = multipart("C:\\docs\\notes.txt", "hello", "../../scan.PDF", "pdf");
		List<File> files = m_manager.getFileUploads(req);
		Assert.assertEquals(2, files.size());
		Assert.assertEquals(new File(m_dir, "notes.txt").getAbsoluteFile(), files.get(0).getAbsoluteFile());
		Assert.assertEquals("hello", new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8));
		Assert.assertEquals(new File(m_dir, "scan.PDF").getAbsoluteFile(), files.get(1).getAbsoluteFile());
		Assert.assertNull(req.getSession().getAttribute("UPLOAD_PROGRESS"));

		// A second upload under the same name gets a new name that keeps .txt, and the earlier
		// file keeps its content.
		File again = m_manager.getFileUploads(multipart("notes.txt", "second")).get(0);
		Assert.assertNotEquals("notes.txt", again.getName());
		Assert.assertTrue(again.getName().endsWith(".txt"));
		Assert.assertEquals("hello", new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void extensionRule() throws Exception {
		rejected(multipart("run.exe", "MZ"));
		rejected(multipart("ok.txt", "fine", "run.txt.exe", "MZ"));
	}

	@Test
	public void sizeRules() throws Exception {
		char[] big = new char[1100];
		java.util.Arrays.fill(big, 'x');
		// 150 bytes breaks only the 100-byte file limit and gives the generic message. 1100 bytes
		// plus the multipart framing also breaks the 1000-byte request limit, which gives the
		// size-limit message.
		Assert.assertEquals("Upload failed", rejected(multipart("big.txt", new String(big, 0, 150))).getUserMessage());
		Assert.assertEquals("Upload failed, size limit exceeded.", rejected(multipart("big.txt", new String(big))).getUserMessage());
		try {
			// This overload takes file limit 500 and request limit 100; a file limit above the
			// request limit is refused even for a one-byte file.
			m_manager.getFileUploads(multipart("a.txt", "1"), m_dir, m_manager.getDefaultAllowedExtensions(), 500, 100);
			Assert.fail("file limit above request limit");
		} catch (ValidationException expected) {
		}

		Properties props = properties();
		props.setProperty("esapi.UploadManager.MaxUploadRequestBytes", "50");
		try {
			// The same rule set through properties (request 50, file 100) fails at initialize with
			// ConfigurationException instead.
			new StandardUploadManager().initialize(props, null);
			Assert.fail("request limit below file limit");
		} catch (ConfigurationException expected) {
		}
	}

	@Test
	public void fileNameRules() throws Exception {
		// A name ending in "..", a name with percent-encoded escapes and a request with no
		// multipart body are all rejected. A file part with an empty filename is skipped, so the
		// result is an empty list.
		rejected(multipart("dir/..", "x"));
		rejected(multipart("%252e%252e.txt", "x"));
		rejected(new MockHttpServletRequest("POST", "/upload"));
		Assert.assertTrue(m_manager.getFileUploads(multipart("", "no file chosen")).isEmpty());
	}
}
