/*
 * Compiles and links a vertex and fragment shader into one program. Both sources share a
 * preprocessor prefix so the same GLSL text works with old and new keywords and on GL ES.
 */
package com.priberio.chendu

import com.jogamp.opengl.GLAutoDrawable
import com.jogamp.opengl.util.glsl._

class Shader() {
  private val prefix =  """
    |   #if __VERSION__ >= 130
    |     #define attribute in
    |     #define varying_out out
    |     #define varying_in in
    |   #else
    |     #define varying_out varying
    |     #define varying_in varying
    |   #endif
 
    |   #ifdef GL_ES
    |   precision mediump float;
    |   precision mediump int;
    |   #endif
    """.stripMargin

  val program = new ShaderProgram()

  def init(drawable:GLAutoDrawable, vSrc:String, fSrc:String) = {
    val gl = drawable.getGL().getGL2()

    // On a GL3 core profile the version directive must come first, which makes the prefix define
    // attribute as in; otherwise no version line is added.
    val versionPrefix = if (gl.isGL3core) "#version 130\n" else ""

    val vcode = new ShaderCode(com.jogamp.opengl.GL2ES2.GL_VERTEX_SHADER,  1, Array(Array(versionPrefix, prefix, vSrc)))
    val fcode = new ShaderCode(com.jogamp.opengl.GL2ES2.GL_FRAGMENT_SHADER,1, Array(Array(versionPrefix, prefix, fSrc)))

    program.add(gl, vcode, Console.err)
    program.add(gl, fcode, Console.err)
    program.link(gl,Console.err)

    // The shader objects are no longer needed once the program is linked.
    vcode.destroy(gl)
    fcode.destroy(gl)
  }
}
