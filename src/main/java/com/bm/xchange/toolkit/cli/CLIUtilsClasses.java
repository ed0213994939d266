/*
 * Holds one shared instance of each toolkit service as interface constants, which are implicitly
 * public, static and final, so every command that names this interface uses the same objects.
 */
package com.bm.xchange.toolkit.cli;

import com.bm.xchange.toolkit.bootstrap.BootstrapConfLoader;
import com.bm.xchange.toolkit.cli.remote.http.HttpParamManager;
import com.bm.xchange.toolkit.cli.remote.http.auth.oauth.TokenManager;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientPropertyServiceImpl;
import com.bm.xchange.toolkit.cli.remote.http.client.ClientService;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.workspace.WorkspaceLoader;

/**
 * The shared instances of the toolkit; fields initialise in textual order.
 */
public interface CLIUtilsClasses {
    /**
     * Must stay declared above workspaceLoader and httpParamManager, whose initialisers read it; a
     * forward reference here would not compile.
     */
    FileSystem fileSystem = new FileSystem();
    BootstrapConfLoader bootstrapConfLoader = new BootstrapConfLoader();
    WorkspaceLoader workspaceLoader = new WorkspaceLoader(fileSystem);
    HttpParamManager httpParamManager = new HttpParamManager(fileSystem, new ClientPropertyServiceImpl());
    ClientService clientService = new ClientService();
    TokenManager tokenManager = new TokenManager();
}
