/*
 * Keeps triangle geometry for several detail levels in direct CPU buffers and draws it with a
 * lighting shader. Each level owns a fixed slab of triangle slots: storeTriangle takes a slot from
 * that level's allocator, writes positions, luminance, normal and chroma at the slab's offset, and
 * marks geometry changed, while freeTriangle returns the slot and zeroes its positions.
 * TriangleShader.init must run before render, which uploads the full buffers to GL whenever
 * geometry changed and draws every slot up to the highest one ever filled.
 */
package com.priberio.chendu

import com.priberio.skeye.Vector3d

import com.jogamp.opengl.{GL,GL2}
import com.jogamp.common.nio.Buffers 
import java.nio.FloatBuffer

import com.jogamp.opengl.util.PMVMatrix
import com.jogamp.opengl.GLAutoDrawable
import com.jogamp.opengl.math.FloatUtil

final class SlabbedTriangleData(maxLvl: Int, maxTriangles: Int) {
  println(s"TriangleData $maxTriangles")

  /**
   * Each triangle has three vertices, and each vertex has a 2-byte chroma pair, 4 floats of
   * position plus luminance, and 3 floats of normal.
   */
  val faceChromaBuffer  = Buffers.newDirectByteBuffer(maxTriangles * 3 * 2)
  val faceNormalBuffer  = Buffers.newDirectFloatBuffer(maxTriangles * 3 * 3)
  val facePosLumBuffer  = Buffers.newDirectFloatBuffer(maxTriangles * 3 * 4)

  import Vector3dArray.{mkVec,VecArr}

  private val numSlabs = maxLvl+1
  /**
   * Slab i has 6*(1<<(i+1)) = 12*2^i slots, so level 0 has 12, level 1 has 24 and level 2 has 48.
   */
  private val perFaceAllocator = (0 until numSlabs).toArray.map(i => new Allocator(6*(1<<(i+1))))

  private var geomChanged = true
  /**
   * Highest buffer slot ever written; freeing never lowers it, so the draw call also covers freed
   * slots.
   */
  private var maxTriangleIndex = -1
  var triangleCount = 0

  /**
   * Offset added to a slab-relative index, the sizes of all lower slabs: level 0 gives 0, level 2
   * gives 12+24 = 36.
   */
  private def prevLvlCount(lvl: Int) = 12*((1<<lvl)-1)

  var genCount: Short = 0

  // returns the triangle index within its slab
  def storeTriangle(vec0: VecArr, vec1: VecArr, vec2: VecArr, lvl: Int): Int = {
    val faceIdx = perFaceAllocator(lvl).alloc
    // each LOD slab starts after the previous LOD
    val location = faceIdx + prevLvlCount(lvl) 

    if(maxTriangleIndex<location) maxTriangleIndex = location

    storeNormal(vec0, vec1, vec2, location)

    facePosLumBuffer.position(location*3*4)
    facePosLumBuffer.put(vec0)
    // The shader reads this fourth component as luminance, which is fixed at 1.
    facePosLumBuffer.put(1f)
    facePosLumBuffer.put(vec1)
    facePosLumBuffer.put(1f)
    facePosLumBuffer.put(vec2)
    facePosLumBuffer.put(1f)

    facePosLumBuffer.position(location*3*4)

    faceChromaBuffer.position(location*3*2)
    // The same genCount short is stamped on all three vertices, and the shader reads its two bytes
    // as the normalised u and v chroma.
    faceChromaBuffer.putShort(genCount)
    faceChromaBuffer.putShort(genCount)
    faceChromaBuffer.putShort(genCount)

    geomChanged = true
    triangleCount += 1
    // Ranges are recorded with the slab-relative index, not the buffer location.
    trackChangeRange(faceIdx, lvl)

    return faceIdx
  }

  // all-zero vertices denote a non-existent triangle
  def freeTriangle(faceIdx: Int, lvl: Int) {
    perFaceAllocator(lvl).free(faceIdx)
    val location = faceIdx + prevLvlCount(lvl) 

    // Only the 12 position floats are cleared; normals and chroma keep their old values, and the
    // zeroed triangle has no area, so nothing is rasterised for it.
    facePosLumBuffer.position(location*3*4)
    for (i <- 0 until 12) {
      facePosLumBuffer.put(0.0f)
    }

    geomChanged = true
    trackChangeRange(faceIdx, lvl)
    triangleCount -= 1
  }

  /**
   * There is one tracker per slab; render clears them when uploading, but it uploads the whole
   * buffers whatever their ranges are.
   */
  private val slabs = Array.fill(numSlabs)(new ChangeTracker(maxTriangles / numSlabs))

  private def trackChangeRange(faceIdx: Int, lvl: Int) {
    slabs(lvl).trackChangeRange(faceIdx)
  }

  private def resetGeom = {
    geomChanged = false
    slabs.foreach(_.resetRange)
  }

  private def storeNormal(v0: VecArr, v1: VecArr, v2: VecArr, faceIdx: Int) {
    // The normal is (v1-v0) × (v2-v1), copied to all three vertices so that each vertex carries
    // its face's normal.
    val vA = Vector3dArray.sub(v1, v0)
    val vB = Vector3dArray.sub(v2, v1)
    val vR = Vector3dArray.crossMult(vA, vB, true)

    // Despite its name, faceIdx here is the buffer location passed from storeTriangle, at 9 floats
    // per triangle.
    faceNormalBuffer.position(faceIdx*3*3)
    faceNormalBuffer.put(vR)
    faceNormalBuffer.put(vR)
    faceNormalBuffer.put(vR)
  }

  // ----- LIGHTS -----

  val NUM_LIGHTS = 4

  private val lightData      = new Array[Float](NUM_LIGHTS*3)
  private val lightColorData = new Array[Float](NUM_LIGHTS*3)

  /**
   * invVec is stored as given and dotted with normals in the shader, and the initialisation below
   * passes normalised vectors.
   */
  def setLight(idx: Int, invVec: VecArr) {
    val i = idx*3
    lightData(i+0) = invVec(0)
    lightData(i+1) = invVec(1)
    lightData(i+2) = invVec(2)
  }

  def setLightColor(idx: Int, color: VecArr) {
    val i = idx*3
    lightColorData(i+0) = color(0)
    lightColorData(i+1) = color(1)
    lightColorData(i+2) = color(2)
  }

  def getLight(idx: Int): Vector3d = {
    val i = idx*3
    new Vector3d(lightData(i+0), lightData(i+1), lightData(i+2))
  }

  // Initialise lights
  setLight(0, Vector3dArray.normalised(mkVec(10, 0, 10)))
  setLightColor(0, mkVec(1.0f, 1.0f, 1.0f))
  setLight(1, Vector3dArray.normalised(mkVec(-10, -10, -10)))
  setLightColor(1, mkVec(0.3f, 0.3f, 0.3f))

  // ----- SHADER -----
  
  object TriangleShader extends Shader {
    /**
     * Turns luminance and u/v chroma into RGB with YUV-style coefficients, then scales each
     * channel by an ambient 0.02 plus the sum of the clamped normal·light terms times each light's
     * colour.
     */
    private val vSrc = s"""
      | uniform mat4 u_PMV;
      | uniform vec3 u_LightPos[${NUM_LIGHTS}];
      | uniform vec3 u_LightColor[${NUM_LIGHTS}];
      | uniform int u_NumLights;
      | attribute vec4 a_PositionLum;
      | attribute vec3 a_Normal;
      | attribute vec2 a_colorUV;
      | varying_out vec4 v_color;
      | void main(void) {
      |   float lum = a_PositionLum.w;
      |   float u = a_colorUV.x;
      |   float v = a_colorUV.y;
      |   float r = lum + (v/0.877);
      |   float g = lum - (0.395*u + 0.581*v);
      |   float b = lum + (u/0.492);
      |   vec3 diffuseFactor = vec3(0.02, 0.02, 0.02);
      |   int i = 0;
      |   for (i = 0; i<u_NumLights; i++) {
      |     diffuseFactor += max(0.0, dot(a_Normal, u_LightPos[i])) * u_LightColor[i];
      |   }
      |   v_color = vec4(r*diffuseFactor.x, g*diffuseFactor.y, b*diffuseFactor.z, 1.0);
      |   gl_Position = u_PMV * vec4(a_PositionLum.xyz, 1);
      | }
    """.stripMargin

    private val fSrc = """
      | varying_in vec4 v_color;
      | void main(void) {
      |   // gl_FragColor = vec4(1.0, 0.0, 1.0, 1.0);
      |   if(gl_FrontFacing) {
      |     gl_FragColor = v_color;
      |   } else {
      |     gl_FragColor = vec4(0.2, 0.0, 0.0, 1.0);
      |   }
      | }
    """.stripMargin

    private val pmvBuffer = FloatBuffer.allocate(16)
    private var pmvLoc, lightLoc, lightColorLoc, numLightLoc, posLumLoc, normLoc, colorUVLoc = -1

    private val buffers = new Array[Int](6)
    /**
     * Stays false until the first upload, which allocates each GL buffer with glBufferData; later
     * uploads overwrite the data in place with glBufferSubData.
     */
    private var buffersCreated = false

    def init(drawable: GLAutoDrawable) {
      super.init(drawable, vSrc, fSrc)

      val gl = drawable.getGL.getGL2()

      pmvLoc        = gl.glGetUniformLocation(program.program, "u_PMV")
      lightLoc      = gl.glGetUniformLocation(program.program, "u_LightPos")
      lightColorLoc = gl.glGetUniformLocation(program.program, "u_LightColor")
      numLightLoc   = gl.glGetUniformLocation(program.program, "u_NumLights")
      posLumLoc     = gl.glGetAttribLocation(program.program, "a_PositionLum")
      colorUVLoc    = gl.glGetAttribLocation(program.program, "a_colorUV")
      normLoc       = gl.glGetAttribLocation(program.program, "a_Normal")

      gl.glGenBuffers(buffers.size, buffers, 0)
    }

    def render(drawable: GLAutoDrawable, pmv: PMVMatrix) {
      val gl = drawable.getGL.getGL2()

      program.useProgram(gl, true)

      // Projection times modelview is written into pmvBuffer's backing array, then sent as the
      // single u_PMV matrix.
      FloatUtil.multMatrix(pmv.glGetPMatrixf, pmv.glGetMvMatrixf, pmvBuffer.array)
      gl.glUniformMatrix4fv(pmvLoc, 1, false, pmvBuffer)

      gl.glUniform3fv(lightLoc,      NUM_LIGHTS, lightData,      0)
      gl.glUniform3fv(lightColorLoc, NUM_LIGHTS, lightColorData, 0)
      // Only the first two lights are used, which are the ones set during construction.
      gl.glUniform1i(numLightLoc, 2)

      if (geomChanged) {
        println("Max triangle index", maxTriangleIndex, "Triangle count: ", triangleCount)
        resetGeom

        // Positions are rewound to 0 so that each upload reads from the start of the buffer.
        facePosLumBuffer.position(0)
        faceChromaBuffer.position(0)
        faceNormalBuffer.position(0)

        gl.glEnableVertexAttribArray(posLumLoc)
        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, buffers(0))
        if (buffersCreated) {
          // Sizes are in bytes: 3 vertices times 4 floats times 4 bytes gives 48 per triangle.
          gl.glBufferSubData(GL.GL_ARRAY_BUFFER, 0, 3*4*4*maxTriangles, facePosLumBuffer)
        } else {
          gl.glBufferData(GL.GL_ARRAY_BUFFER, 3*4*4*maxTriangles, facePosLumBuffer, GL.GL_DYNAMIC_DRAW)
        }
        gl.glVertexAttribPointer(posLumLoc, 4, GL.GL_FLOAT, false, 4*4, 0)

        gl.glEnableVertexAttribArray(normLoc)
        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, buffers(1))
        if (buffersCreated) {
          gl.glBufferSubData(GL.GL_ARRAY_BUFFER, 0, 3*4*3*maxTriangles, faceNormalBuffer)
        } else {
          gl.glBufferData(GL.GL_ARRAY_BUFFER, 3*4*3*maxTriangles, faceNormalBuffer, GL.GL_DYNAMIC_DRAW)
        }
        gl.glVertexAttribPointer(normLoc, 3, GL.GL_FLOAT, false, 3*4, 0)

        gl.glEnableVertexAttribArray(colorUVLoc)
        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, buffers(3))
        if (buffersCreated) {
          gl.glBufferSubData(GL.GL_ARRAY_BUFFER, 0, 3*2*maxTriangles, faceChromaBuffer)
        } else {
          gl.glBufferData(GL.GL_ARRAY_BUFFER, 3*2*maxTriangles, faceChromaBuffer, GL.GL_DYNAMIC_DRAW)
        }
        // Normalised GL_BYTE maps each signed chroma byte to roughly -1..1 in the shader.
        gl.glVertexAttribPointer(colorUVLoc, 2, GL.GL_BYTE, true, 1*2, 0)

        buffersCreated = true
      }

      // Draws 3 vertices for each slot from 0 to maxTriangleIndex, including never-written and
      // freed slots, whose zero positions rasterise nothing.
      gl.glDrawArrays(GL.GL_TRIANGLES, 0, 3*(maxTriangleIndex+1))
    }
  }
}
