// Stand-in for Blaze3D's ProgramManager: remembers which program id is in use.
package com.mojang.blaze3d.shaders;

public class ProgramManager {
    // use program
    public static void m_85578_(int program) {
    }
}
