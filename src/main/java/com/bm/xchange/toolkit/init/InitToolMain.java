/*
 * Starts the init tool: main delegates to runAsMain, and getCLI supplies the shared initCLI built
 * in InitClasses.
 */
package com.bm.xchange.toolkit.init;

import com.bm.xchange.toolkit.cli.spi.ToolCLI;
import com.bm.xchange.toolkit.spi.ToolMain;

public class InitToolMain implements ToolMain {

    public static void main(String[] args) {
        new InitToolMain().runAsMain(args);
    }

    @Override
    public ToolCLI getCLI() {
        return InitClasses.initCLI;
    }

}
