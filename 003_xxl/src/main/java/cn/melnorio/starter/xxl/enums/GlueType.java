/*
 * Lists the ways a job can be run: as a bean handler, or as Groovy, shell, PowerShell, Python or
 * Node.js source.
 */
package cn.melnorio.starter.xxl.enums;

public enum GlueType {
    /**
     * BEAN
     */
    BEAN,
    /**
     * GLUE_GROOVY
     */
    GLUE_GROOVY,
    /**
     * GLUE_SHELL
     */
    GLUE_SHELL,
    /**
     * GLUE_POWERSHELL
     */
    GLUE_POWERSHELL,
    /**
     * GLUE_PYTHON
     */
    GLUE_PYTHON,
    /**
     * GLUE_NODEJS
     */
    GLUE_NODEJS
}
