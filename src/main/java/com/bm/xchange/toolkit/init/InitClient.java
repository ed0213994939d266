/*
 * Declares three ways to gather init properties into a key-to-value map: from a properties file,
 * from console prompts, or from command-line options alone. Each may end the command by throwing
 * FatalCommandException.
 */
package com.bm.xchange.toolkit.init;

import com.bm.xchange.toolkit.cli.SystemConsole;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.ProgramInput;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

public interface InitClient {

	Map<String, String> readPropertiesFromFile(Path path, Set<String> keysToReadFromUser,
			ProgramInput inputForOptions) throws FatalCommandException;

	Map<String, String> readPropertiesFromUser(SystemConsole console, Set<String> keysToReadFromUser,
			ProgramInput inputForOptions) throws FatalCommandException;

	Map<String, String> readPropertiesFromOptions(ProgramInput inputForOptions) throws FatalCommandException;

}
