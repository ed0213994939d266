/*
 * Builds the init tool's object graph as interface constants, created once when the interface is
 * initialized and reusing collaborators inherited from CLIUtilsClasses. Each initializer depends
 * on the one above it, so their order must be kept.
 */
package com.bm.xchange.toolkit.init;

import com.bm.xchange.toolkit.cli.CLIUtilsClasses;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientPropertyService;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientPropertyServiceImpl;
import com.bm.xchange.toolkit.cli.spi.ToolCLI;
import com.bm.xchange.toolkit.init.cli.InitCLI;

public interface InitClasses extends CLIUtilsClasses {
    ClientPropertyService initPropertyService = new ClientPropertyServiceImpl();
    InitClient initClient = new InitClientImpl(fileSystem, initPropertyService);
    ToolCLI initCLI = new InitCLI(bootstrapConfLoader, workspaceLoader, fileSystem, httpParamManager,
            initClient, clientService, tokenManager);
}
