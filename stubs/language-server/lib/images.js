'use strict';
// Replacement language server, images in chat: the stand-in model names the images a turn's
// message carries (image_url parts holding data URLs, as the plug-in sends pasted images) with
// their type and, for PNG, their size read from the image header.

/** The message of a turn: conversation/turn sends it as message, conversation/create as the last turn's request. */
function messageOf(params) {
  if (params.message !== undefined) return params.message;
  const turns = Array.isArray(params.turns) ? params.turns : [];
  return turns.length ? turns[turns.length - 1].request : null;
}

function describe(url) {
  const m = /^data:(image\/[\w+.-]+);base64,(.*)$/s.exec(url || '');
  if (!m) return 'an image I cannot read';
  const bytes = Buffer.from(m[2], 'base64');
  const png = m[1] === 'image/png' && bytes.length >= 24 && bytes.toString('latin1', 12, 16) === 'IHDR';
  return png ? `${m[1]}, ${bytes.readUInt32BE(16)}\u00d7${bytes.readUInt32BE(20)} pixels` : `${m[1]}, ${bytes.length} bytes`;
}

module.exports = function register(server) {
  (server.turnContributors = server.turnContributors || []).push(async (params) => {
    const message = messageOf(params || {});
    const images = (Array.isArray(message) ? message : []).filter((p) => p && p.type === 'image_url')
      .map((p) => describe((p.imageUrl || p.image_url || {}).url));
    if (!images.length) return {};
    // The plug-in lists the image references in the order of the image parts.
    const names = (params.references || []).map((r) => r && typeof r.uri === 'string' ? decodeURIComponent(r.uri.split('/').pop()) : '')
      .filter((n) => /\.(png|jpe?g|gif|bmp|webp)$/i.test(n));
    return { parts: [`The message carries ${images.length === 1 ? 'an image' : `${images.length} images`}: `
      + images.map((d, i) => `\`${names[i] || `image ${i + 1}`}\` (${d})`).join(', ') + '.'] };
  });
};
