/*
 * Boots the whole service on a random port with the API path property set to /api. It then fetches
 * a temporary file through the get command under that prefix and expects its exact text back.
 */
package org.pritaren.common.unixfs.rest;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

// a base path given with its leading slash still leaves the file's path absolute
@SpringBootTest(webEnvironment=SpringBootTest.WebEnvironment.RANDOM_PORT,properties="org.pritaren.unixfs.api-path=/api")
class UnixFSBasePathTest {
	@Autowired
	private TestRestTemplate rest;

	@Test
	void getsByAbsolutePath(@TempDir Path dir) throws Exception{
		final Path file=Files.write(dir.resolve("f.txt"),"abc".getBytes());
		// The file path is absolute, so its own leading slash separates it from get, giving
		// /api/fs/get/<temp dir>/f.txt.
		assertThat(rest.getForObject("/api/fs/get"+file,String.class)).isEqualTo("abc");
	}
}
