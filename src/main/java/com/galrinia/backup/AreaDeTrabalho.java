/*
 * Picks the folder where backups are written: the "Desktop" folder under the user's home when it
 * exists as a directory, otherwise the home directory that Swing's FileSystemView reports.
 */
package com.galrinia.backup;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * A Área de Trabalho do usuário, a pasta onde os backups são gravados.
 */
final class AreaDeTrabalho {

    private AreaDeTrabalho() {
    }

    /** A pasta "Desktop" do usuário; sem ela, a pasta inicial que o sistema indica. */
    static File pasta() {
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        // FileSystemView gives the shell's Desktop on Windows and the home folder elsewhere.
        return desktop.isDirectory() ? desktop : FileSystemView.getFileSystemView().getHomeDirectory();
    }
}
