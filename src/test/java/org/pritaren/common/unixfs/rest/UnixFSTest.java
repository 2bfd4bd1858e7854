/*
 * Runs the service on a random port and drives each file-system command over HTTP against files
 * made in a JUnit temporary directory. Every request goes through uri, which joins the command
 * name straight onto the raw path. The post helper sends an octet-stream body and reads the JSON
 * reply as a map. Tests check the reply fields and the files left on disk. Through assertRefused
 * they also check that bad targets fail with status 500 and a message in the body.
 */
package org.pritaren.common.unixfs.rest;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment=SpringBootTest.WebEnvironment.RANDOM_PORT)
class UnixFSTest {
	@Autowired
	private TestRestTemplate rest;
	@TempDir
	Path dir;

	// the path is sent as it stands, so "%20" reaches the service undecoded
	private URI uri(String cmd,Object path){
		// An absolute path brings its own slash, so cmd ls with /tmp/d ends in /fs/ls/tmp/d, while
		// an empty path ends the URI at the command name.
		return URI.create("/'/'/fs/"+cmd+path);
	}

	private Map<?,?> post(String cmd,Path path,byte[] body){
		HttpHeaders headers=new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
		return rest.postForObject(uri(cmd,path),new HttpEntity<>(body,headers),Map.class);
	}

	@Test
	void cwdAndPwd(){
		final String cwd=System.getProperty("user.dir");
		// The server runs in the test's own JVM, so both commands must report that JVM's user.dir.
		assertThat(rest.getForObject(uri("cwd",""),String.class)).isEqualTo(cwd);
		assertThat(rest.getForObject(uri("pwd",""),String.class)).isEqualTo(cwd);
	}

	@Test
	void ls() throws Exception{
		Files.write(dir.resolve("f"),"abc".getBytes());
		Files.createDirectory(dir.resolve("s"));
		List<Object> list=rest.getForObject(uri("ls",dir),List.class);
		// Map.of equality needs the exact key set, so the directory entry must carry no size at
		// all, while the file reports 3 bytes and rw access.
		assertThat(list).hasSize(2).contains(
				Map.of("name","f","type","file","access","rw","size",3,"path",dir.resolve("f").toString(),
						"modified",dir.resolve("f").toFile().lastModified()),
				Map.of("name","s","type","directory","access","rwx","path",dir.resolve("s").toString(),
						"modified",dir.resolve("s").toFile().lastModified()));
	}

	@Test
	void statGivesDirectorySize() throws Exception{
		Files.createDirectories(dir.resolve("s"));
		Files.write(dir.resolve("s/f"),"abc".getBytes());
		Files.write(dir.resolve("g"),"de".getBytes());
		Map<?,?> stat=rest.getForObject(uri("stat",dir),Map.class);
		assertThat(stat.get("type")).isEqualTo("directory");
		// 5 is the 3 bytes nested in s/f plus the 2 bytes in g, so a directory's size sums its
		// files recursively.
		assertThat(stat.get("size")).isEqualTo(5);
	}

	@Test
	void statOfNameWithSpace() throws Exception{
		Files.write(dir.resolve("a b.txt"),"abc".getBytes());
		Map<?,?> stat=rest.getForObject(uri("stat",dir+"/a%20b.txt"),Map.class);
		assertThat(stat.get("name")).isEqualTo("a b.txt");
		assertThat(stat.get("size")).isEqualTo(3);
	}

	@Test
	void get() throws Exception{
		Files.write(dir.resolve("f.bin"),new byte[]{1,2,3});
		ResponseEntity<byte[]> res=rest.getForEntity(uri("get",dir.resolve("f.bin")),byte[].class);
		assertThat(res.getBody()).containsExactly(1,2,3);
		// The download is named after the last path component only, not the full path.
		assertThat(res.getHeaders().getFirst("Content-Disposition")).isEqualTo("attachment; filename=f.bin");
		assertThat(res.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_OCTET_STREAM);
	}

	@Test
	void putMakesParentsThenReplaces() throws Exception{
		final Path file=dir.resolve("a/b/c.txt");
		assertThat(post("put",file,"first".getBytes()).get("size")).isEqualTo(5);
		assertThat(Files.readString(file)).isEqualTo("first");
		// The second put overwrites rather than appends, so the reply is 3 bytes, not 8.
		assertThat(post("put",file,"2nd".getBytes()).get("size")).isEqualTo(3);
		assertThat(Files.readString(file)).isEqualTo("2nd");
	}

	@Test
	void touch(){
		final File file=dir.resolve("t").toFile();
		// A null body still creates the file, empty and with size 0.
		assertThat(post("touch",file.toPath(),null).get("size")).isEqualTo(0);
		assertThat(file).isFile().isEmpty();
	}

	@Test
	void mkdir(){
		final Path sub=dir.resolve("x/y");
		// Both x and y are missing beforehand, so mkdir must create the parents as well.
		assertThat(post("mkdir",sub,null).get("type")).isEqualTo("directory");
		assertThat(sub).isDirectory();
	}

	private void assertRefused(ResponseEntity<String> res,String message){
		// Refusals surface as status 500 with the service's message in the body, not as a 4xx
		// status.
		assertThat(res.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
		assertThat(res.getBody()).contains(message);
	}

	@Test
	void refusals() throws Exception{
		final Path file=Files.write(dir.resolve("f"),"abc".getBytes());
		// Each case points a command at the wrong kind of target, or at a path that does not
		// exist.
		assertRefused(rest.getForEntity(uri("get",dir.resolve("missing")),String.class),"not exists");
		assertRefused(rest.getForEntity(uri("get",dir),String.class),"it's a directory");
		assertRefused(rest.getForEntity(uri("ls",file),String.class),"not a directory");
		assertRefused(rest.postForEntity(uri("mkdir",file),null,String.class),"it's a file");
		assertRefused(rest.postForEntity(uri("touch",dir),null,String.class),"it's a directory");
	}
}
