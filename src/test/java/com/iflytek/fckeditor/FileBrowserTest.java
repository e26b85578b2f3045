/*
 * Starts one embedded Jetty server for the whole class, deploys the webapp under /fckeditor-db on
 * a free port, and drives the connector URL. It sends GET requests and hand-built multipart POSTs,
 * then checks the XML or script replies and the bytes served under /userfiles. All tests share
 * that server and any data it stores, and JUnit fixes no order among them.
 */
package com.iflytek.fckeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 通过 HTTP 调用 src/main/webapp 中部署的应用（web.xml 与 Spring 上下文），机构目录为 3401
 */
public class FileBrowserTest {

	/**
	 * Relative to base; callers append the command name and its query parameters.
	 */
	private static final String CONNECTOR = "/fckeditor/editor/filemanager/connectors/?Command=";
	private static Server server;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 asks for any free port, so the real port can only be read from the connector
		// after start.
		server = new Server(new InetSocketAddress("localhost", 0));
		server.setHandler(new WebAppContext("src/main/webapp", "/fckeditor-db"));
		server.start();
		// Index 0 is the single connector that this Server constructor creates.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/fckeditor-db";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void browseCreatesTheOrganisationFolderOnceAndListsNoFolderAsFile() throws IOException {
		get(CONNECTOR + "GetFolders&Type=Media&CurrentFolder=/");
		// The first request's reply is ignored. This listing must show exactly one folder, 3401,
		// and an empty file list.
		String answer = get(CONNECTOR + "GetFoldersAndFiles&Type=Media&CurrentFolder=/");
		assertTrue(answer, answer.contains("<Folders><Folder name=\"3401\"/></Folders><Files/>"));
	}

	@Test
	public void createFolderAtTheRootGoesIntoTheOrganisationFolderAndNumbersTheSameName() throws IOException {
		// Three creations of the same name each answer error 0. Although they target the root, the
		// listing under /3401/ expects new, new(2) and new(3) in that order.
		for (int i = 0; i < 3; i++)
			assertTrue(get(CONNECTOR + "CreateFolder&Type=Flash&CurrentFolder=/&NewFolderName=new").contains("<Error number=\"0\"/>"));
		String answer = get(CONNECTOR + "GetFolders&Type=Flash&CurrentFolder=/3401/");
		assertTrue(answer, answer.contains("<Folders><Folder name=\"new\"/><Folder name=\"new(2)\"/><Folder name=\"new(3)\"/>"));
	}

	@Test
	public void uploadStoresTheFileAndRenamesAClash() throws IOException {
		// 2048 'x' characters are 2048 bytes in UTF-8. The listing's size="2" fits a size in KB:
		// 2048 / 1024 = 2.
		String content = new String(new char[2048]).replace('\0', 'x');
		assertTrue(upload("FileUpload&Type=File&CurrentFolder=/up/", "a.txt", content).contains("OnUploadCompleted(0,"));
		String answer = upload("FileUpload&Type=File&CurrentFolder=/up/", "a.txt", content);
		// The clash answers 201 with the new URL and name, and the counter goes before the
		// extension: a.txt becomes a(2).txt.
		assertTrue(answer, answer.contains("OnUploadCompleted(201,'/fckeditor-db/userfiles/File/up/a(2).txt','a(2).txt'"));
		answer = get(CONNECTOR + "GetFoldersAndFiles&Type=File&CurrentFolder=/up/");
		assertTrue(answer, answer.contains("<Files><File name=\"a.txt\" size=\"2\"/><File name=\"a(2).txt\" size=\"2\"/></Files>"));
	}

	@Test
	public void uploadAtTheRootGoesIntoTheOrganisationFolder() throws IOException {
		upload("QuickUpload&Type=File&CurrentFolder=/", "root.txt", "root");
		assertEquals("root", get("/userfiles/File/3401/root.txt"));
	}

	@Test
	public void uploadWithoutExtensionIsRefusedAndNothingStored() throws IOException {
		// A name with no extension answers 202, and the folder must then list no files.
		assertTrue(upload("FileUpload&Type=File&CurrentFolder=/refused/", "readme", "x").contains("OnUploadCompleted(202,"));
		assertTrue(get(CONNECTOR + "GetFoldersAndFiles&Type=File&CurrentFolder=/refused/").contains("<Files/>"));
	}

	@Test
	public void serveAnswersTheStoredBytesAndDownloadsOnlyUnderFile() throws IOException {
		upload("FileUpload&Type=Media&CurrentFolder=/s/", "歌 1.mp3", "song");
		// The name goes raw in the multipart header but is requested as percent-encoded UTF-8,
		// with the space as %20. The path uses lowercase media for Type=Media, and the reply
		// carries no Content-Disposition.
		URLConnection media = new URL(base + "/userfiles/media/s/%E6%AD%8C%201.mp3").openConnection();
		assertEquals("song", read(media));
		assertNull(media.getHeaderField("Content-Disposition"));
		upload("FileUpload&Type=Media&CurrentFolder=/s/", "a+b.mp3", "plus");
		// The + in the path must match the stored name literally.
		assertEquals("plus", get("/userfiles/media/s/a+b.mp3"));

		// zip 在 File 类型允许列表的末尾
		upload("FileUpload&Type=File&CurrentFolder=/s/", "b.zip", "zip");
		URLConnection file = new URL(base + "/userfiles/File/s/b.zip").openConnection();
		assertEquals("zip", read(file));
		assertEquals("attachment;filename=b.zip", file.getHeaderField("Content-Disposition"));
	}

	@Test
	public void serveAnswersAnEmptyBodyForAPathWithNoRecord() throws IOException {
		// A GET that got an error status would throw from getInputStream, so this also checks a
		// normal status with an empty body.
		assertEquals("", get("/userfiles/File/s/missing.txt"));
	}

	/**
	 * Builds one multipart part by hand with boundary XyZ and field NewFile, encoding the whole
	 * body, file name included, as UTF-8. Writing output turns the request into a POST.
	 */
	private static String upload(String command, String fileName, String content) throws IOException {
		URLConnection c = new URL(base + CONNECTOR + command).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"NewFile\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes("UTF-8"));
		}
		return read(c);
	}

	private static String get(String path) throws IOException {
		return read(new URL(base + path).openConnection());
	}

	private static String read(URLConnection c) throws IOException {
		// The \A delimiter makes the whole body one token; an empty body has no token, so "" is
		// returned.
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}
}
