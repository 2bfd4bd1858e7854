/*
 * Starts the Spring Boot application, whose auto-configuration scans the components in this
 * package and below it.
 */
package org.pritaren.common.unixfs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class UnixFSApplication {
	public static void main(String[] args){
		SpringApplication.run(UnixFSApplication.class,args);
	}
}
