/**
 * Tags that greet.
 * Written by javac's run of the TLD processor.
 */
@TldTagLib(fileName = "META-INF/hello.tld", shortName = "hello", uri = "http://example.org/hello")
package hello;

import org.jboss.gravel.common.annotation.TldTagLib;
